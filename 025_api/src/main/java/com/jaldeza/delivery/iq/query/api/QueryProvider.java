/*
 * Provider-side access to an index. Plain query, lookup by entity name and parameterised query
 * each return a QueryResultData subtype chosen by the caller. The same interface manages named qt
 * entries and lists or counts documents by item type and language.
 */
package com.jaldeza.delivery.iq.query.api;

import java.util.List;

public interface QueryProvider {

    <T extends QueryResultData<R>, R extends QueryResult> T query(String indexID, String qtName, QueryFilter filter, String query)
            throws QueryProviderException;

    <T extends QueryResultData<R>, R extends QueryResult> T queryById(String indexID, String qtName, String entityName)
            throws QueryProviderException;

    <T extends QueryResultData<R>, R extends QueryResult> T queryByParameters(String indexID, String qtName, String parameters, QueryFilter filter, String language)
            throws QueryProviderException;


    /**
     * listQtNames, createQt and deleteQt manage stored qt entries; createQt takes its content as
     * raw bytes.
     */
    List<String> listQtNames() throws QueryProviderException;

    void createQt(String qtName, byte[] content) throws QueryProviderException;

    void deleteQt(String qtName) throws QueryProviderException;

    <T extends QueryResultData<R>, R extends QueryResult> T listDocuments(String indexID, String itemType, String language) throws QueryProviderException;

    <T extends QueryResultData<R>, R extends QueryResult> T listDocuments(String indexID, String itemType, String language, int page, int size) throws QueryProviderException;

    /**
     * Returns a long count, where listDocuments returns result data, optionally paged by page and
     * size.
     */
    long countDocuments(String indexID, String itemType, String language) throws QueryProviderException;

}
