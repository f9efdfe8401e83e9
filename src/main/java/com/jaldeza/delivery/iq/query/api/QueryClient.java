package com.jaldeza.delivery.iq.query.api;

/**
 * The Class arguments fix T and R for each call. After shutdown(), both searches are documented to
 * throw.
 */
public interface QueryClient {

    <T extends QueryResultData<R>, R extends QueryResult> T searchById(String queryId,
                                                                              String entityKey,
                                                                              Class<T> resultType,
                                                                              Class<R> resultEntryType) throws QueryException;

    <T extends QueryResultData<R>, R extends QueryResult> T searchWithCriteria(String queryId,
                                                                               String queryCriteria,
                                                                               Class<T> resultType,
                                                                               Class<R> resultEntryType,
                                                                               ResultFilter resultFilter) throws QueryException;


    /**
     * Binds a result data class and an entry class to a transformer by name. Transformer names are
     * stated to be unique.
     */
    void registerQueryTransformer(Class<? extends QueryResultData> queryResultClass,
                                  Class<? extends QueryResult> resultClass,
                                  String transformerName);


    /**
     * Here we kindly ask search client to shut down what every processes he needs to shut down.
     * When called, any further requests to {@link #searchById(String, String, Class, Class)} or {@link #searchWithCriteria(String, String, Class, Class, ResultFilter)} will throw exception.
     */
    void shutdown();

}
