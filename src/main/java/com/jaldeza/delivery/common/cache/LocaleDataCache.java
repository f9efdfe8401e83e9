package com.jaldeza.delivery.common.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the language to locale map loaded from the query service, once per class loader.
 */
public enum LocaleDataCache {
    INSTANCE;

    private volatile Map<String, String> localeMap = Collections.emptyMap();
    private volatile boolean loaded;

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Replaces the cached map with the entries of the given result and marks the cache loaded.
     *
     * @param localeMapResultData the locale map read from the query service
     */
    public void loadLocaleMap(LocaleMapResultData localeMapResultData) {
        Map<String, String> map = new LinkedHashMap<>();
        localeMapResultData.getQueryResults().ifPresent(results ->
                results.forEach(result -> map.put(result.getLanguage(), result.getLocale())));
        localeMap = Collections.unmodifiableMap(map);
        loaded = true;
    }

    /**
     * @return the cached map of content language to locale, empty until loaded
     */
    public Map<String, String> getLocaleMap() {
        return localeMap;
    }
}
