package com.jaldeza.delivery.iq.query.api;

/**
 * The loader returns nothing and reports any failure as a QueryException.
 */
public interface ConfigurationClient {

    /**
     * Loads the {@link String} representation of the Experience Manager ZIP located locale-languages
     * content item using a compatible {@link com.jaldeza.delivery.iq.api.common.Provider}.
     */
    void loadLocaleLanguageConfiguration() throws QueryException;

}
