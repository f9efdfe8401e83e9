package com.jaldeza.delivery.iq.query.api;

/**
 * T and R come from the call site, so a mismatched target type fails only at runtime.
 */
public interface ConfigurationProvider {
    /**
     * This method returns the language locale configuration.
     *
     *  @param <T>
     *          A query result data type.
     * @param <R>
     *            A query result type.
     * @return  The query result data.
     * @throws QueryProviderException
     *            If an error happens while processing the query.
     */
    <T extends QueryResultData<R>, R extends QueryResult> T getLanguageLocaleConfiguration() throws QueryProviderException;
}
