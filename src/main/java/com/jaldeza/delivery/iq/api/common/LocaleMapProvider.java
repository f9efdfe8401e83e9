package com.jaldeza.delivery.iq.api.common;

import com.jaldeza.delivery.iq.query.api.QueryException;

/**
 * Loads and reloads the configured language-locale map.
 */
public interface LocaleMapProvider {
    /**
     * Reloads the configured language-locale map.
     */
    void reloadLanguageLocaleMapConfiguration() throws QueryException;

    /**
     * Loads the configured language-locale map.
     * @throws QueryException if loading the locale configuration fails.
     */
    void loadLanguageLocaleConfiguration() throws QueryException;
}
