package com.jaldeza.delivery.common.cache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jaldeza.delivery.iq.query.api.QueryResult;

/**
 * One entry of the query service's locale map: a content language and the locale it stands for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocaleMapResult implements QueryResult {

    private String language;
    private String locale;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
