package com.jaldeza.delivery.iq.query.api;

import java.util.List;
import java.util.Map;

/**
 * This interface represents the way of querying the Search engine.
 *
 * @see QueryBuilder
 */
public interface QueryProvider {

    /**
     *
     * This method executes the query on the given ES index, type.
     *
     * @param index  the ES index
     * @param type   the ES index type
     * @param filter a filter with all the necessary arguments.
     * @param locale the query locale
     * @param <T>
     *            A query result data type.
     * @param <R>
     *            A query result type.
     * @return   A query result data object.
     * @throws QueryProviderException
     *               If an error happens while processing the query.
     */
    <T extends QueryResultData<R>, R extends QueryResult> T query(String index, String type, QueryFilter filter,
                                                                  String locale)
            throws QueryProviderException;

    /**
     * This method executes the query on the given ES index, list of ES types and merge strategy.
     *
     * @param index         the ES index
     * @param types         the list of ES types
     * @param mergeStrategy the query merge strategy between different types.
     * @param filter        a filter with all the necessary arguments.
     * @param locale        the query locale.
     * @param <T>
     *            A query result data type.
     * @param <R>
     *            A query result type.
     * @return   A query result data object.
     * @throws QueryProviderException
     *               If an error happens while processing the query.
     */
    <T extends QueryResultData<R>, R extends QueryResult> T query(String index, List<String> types,
                                                                  QueryMergeStrategy mergeStrategy,
                                                                  QueryFilter filter,
                                                                  String locale
    ) throws QueryProviderException;

    /**
     * This method executes the query on the given ES index, types and merge strategy.
     *
     * @param index         the ES index
     * @param types         the list of ES types and it's merge strategy.
     * @param mergeStrategy query merge strategy for the given index and multiple types
     * @param filter        a filter with all the necessary arguments.
     * @param locale        the query locale.
     * @param <T>
     *            A query result data type.
     * @param <R>
     *            A query result type.
     * @return   A query result data object.
     * @throws QueryProviderException
     *               If an error happens while processing the query.
     */
    <T extends QueryResultData<R>, R extends QueryResult> T query(String index,
                                                                  Map<QueryMergeStrategy, List<String>> types,
                                                                  QueryMergeStrategy mergeStrategy,
                                                                  QueryFilter filter,
                                                                  String locale
    ) throws QueryProviderException;

    /**
     * This method executes the query on the given ES index and types and it's merge strategies.
     * Here index is given as the top level merge strategy.
     * If more than one index is needed, a union or intersect strategy has to be applied.
     *
     * @param index the ES index (or indices)
     * @param types the list of ES types and it's binary operation strategies
     * @param mergeStrategy queries merge strategy for given multiple indices and their type clauses.
     * @param nestedMergeStrategy query merge strategy for the given multiple types.
     * @param filter a filter with all the necessary arguments.
     * @param locale the query locale.
     * @param <T>
     *            A query result data type.
     * @param <R>
     *            A query result type.
     * @return   A query result data object.
     * @throws QueryProviderException
     *               If an error happens while processing the query.
     */
    <T extends QueryResultData<R>, R extends QueryResult> T query(String index,
                                                                  Map<QueryMergeStrategy, List<Map<QueryMergeStrategy, List<String>>>> types,
                                                                  QueryMergeStrategy mergeStrategy,
                                                                  QueryMergeStrategy nestedMergeStrategy,
                                                                  QueryFilter filter,
                                                                  String locale
    ) throws QueryProviderException;

    /**
     * This method executes different queries on the different ES indices.
     * Here index is given as the top level merge strategy.
     * If more than one index is needed, a union or intersect strategy has to be applied.
     *
     * @param index          the ES index
     * @param mergeStrategy  the root merge strategy between different indices and their clauses.
     * @param clauses        the list of clauses containing indices with their types and type
     *                       clauses and type binary merge strategies.
     * @param filter         the query filter.
     * @param locale         the locale of the query.
     * @param <T>
     *            A query result data type.
     * @param <R>
     *            A query result type.
     * @return   A query result data object.
     * @throws QueryProviderException
     *               If an error happens while processing the query.
     */
    <T extends QueryResultData<R>, R extends QueryResult> T query(String index,
                                                                  QueryMergeStrategy mergeStrategy,
                                                                  List<Map<QueryMergeStrategy, List<Map<QueryMergeStrategy, List<String>>>>> clauses,
                                                                  QueryFilter filter,
                                                                  String locale)
            throws QueryProviderException;


    /**
     * This method executes the query on the given ES index, list of ES types and type clauses and merge strategies.
     *
     * @param index         the ES index
     * @param types         the list of ES types
     * @param typeClauses   the search query clauses for a given type. Example "{ term: "Classic" }"
     * @param mergeStrategy merge strategy between the chained clauses.
     * @param nestedMergeStrategy query merge strategy for the given multiple types.
     * @param filter        a filter with all the necessary arguments.
     * @param locale        the query locale.
     * @param <T>
     *            A query result data type.
     * @param <R>
     *            A query result type.
     * @return   A query result data object.
     * @throws QueryProviderException
     *               If an error happens while processing the query.
     */
    <T extends QueryResultData<R>, R extends QueryResult> T query(String index,
                                                                  List<String> types,
                                                                  List<Map<QueryMergeStrategy, List<String>>> typeClauses,
                                                                  QueryMergeStrategy mergeStrategy,
                                                                  QueryMergeStrategy nestedMergeStrategy,
                                                                  QueryFilter filter,
                                                                  String locale
    )
            throws QueryProviderException;

    /**
     * This method executes the query on the given ES index, a single type and a query body,
     * which is presented as a pure JSON string representation of Elastic Search Search DSL.
     *
     * @param index  the ES index
     * @param type   the ES type
     * @param filter a filter with all the necessary arguments.
     * @param esBody the search query in ES DSL format
     * @param <T>
     *            A query result data type.
     * @param <R>
     *            A query result type.
     * @return   A query result data object.
     * @throws QueryProviderException
     *               If an error happens while processing the query.
     */
    <T extends QueryResultData<R>, R extends QueryResult> T queryByESBody(String index, String type, QueryFilter filter,
                                                                          String esBody)
            throws QueryProviderException;

    /**
     * This method queries the ES index by the given ID.
     *
     * @param index the ES index
     * @param type  the ES index type
     * @param id    the ES document id.
     * @param <T>
     *            A query result data type.
     * @param <R>
     *            A query result type.
     * @return  A query result data object.
     * @throws QueryProviderException
     *               If an error happens while processing the query.
     */
    <T extends QueryResultData<R>, R extends QueryResult> T queryById(String index, String type, String id)
            throws QueryProviderException;

    /**
     * This method executes the query on the given ES index, type and Query Template.
     *
     * @param index      the ES index
     * @param type       the ES type
     * @param parameters stringified JSON in ES DSL query template representation and query parameters object.
     * @param filter     a filter with all the necessary arguments.
     * @param locale     the query locale.
     * @param <T>
     *            A query result data type.
     * @param <R>
     *            A query result type.
     * @return  A query result data object.
     * @throws QueryProviderException
     *               If an error happens while processing the query.
     */
    <T extends QueryResultData<R>, R extends QueryResult> T queryByParameters(String index,
                                                                              String type,
                                                                              String parameters,
                                                                              QueryFilter filter,
                                                                              String locale)
            throws QueryProviderException;

    /**
     * This method lists the names of the query templates.
     * The result of this method is the list of names of query templates.
     *
     * @return A list containing the query template names.
     * @throws QueryProviderException
     *               If an error happens while processing the query.
     */
    List<String> listQtNames() throws QueryProviderException;

    /**
     * To publish a query template passed as a byte array
     *
     * @param name              The name of the query template
     * @param queryTemplateBody The body of the query template.
     * @throws QueryProviderException
     *             If an error happens while processing the query.
     */
    void createQt(String name, byte[] queryTemplateBody) throws QueryProviderException;

    /**
     * This method deletes a query template given by name.
     *
     * @param name the name of the query template.
     * @throws QueryProviderException
     *         If an error happens while processing the query.
     */
    void deleteQt(String name) throws QueryProviderException;

    /**
     * This method executes a MATCH_ALL query on the given ES index, type and Query Template.
     *
     * @param index the ES index
     * @param type  the ES type
     * @param <T>
     *            A query result data type..
     * @param <R>
     *            A query result type.
     * @return   A query result data object.
     * @throws QueryProviderException
     *               If an error happens while processing the query.
     */
    <T extends QueryResultData<R>, R extends QueryResult> T listDocuments(String index, String type)
            throws QueryProviderException;

    /**
     * This method executes a MATCH_ALL query on the given ES index, type and Query Template and paging parameters.
     * It is useful if too many documents exist in the index.
     *
     * @param index the ES index
     * @param type  the ES type
     * @param start the starting position of the paged response.
     * @param size  the size of the paged response containing the documents.
     * @param <T>
     *            A query result data type.
     * @param <R>
     *            A query result type.
     * @return   A query result data object.
     * @throws QueryProviderException
     *         If an error happens while processing the query.
     */
    <T extends QueryResultData<R>, R extends QueryResult> T listDocuments(String index,
                                                                          String type,
                                                                          int start,
                                                                          int size)
            throws QueryProviderException;

    /**
     * This method returns the number of the documents in the given ES index and type.
     * This is useful if too many documents exist in the index.
     *
     * @param index the ES index
     * @param type  the ES type
     * @return the number of resolved document by the given params.
     * @throws QueryProviderException
     *         If an error happens while processing the query.
     */
    long countDocuments(String index, String type) throws QueryProviderException;

    @SuppressWarnings("JavaDoc")
    enum QueryMergeStrategy {
        /**
         * Declaration order fixes ordinal() and compareTo, and EnumMap and EnumSet iterate in this
         * order. Reordering or inserting constants therefore changes stored ordinals and that
         * iteration order. A new constant can be passed to every query overload above.
         */
        AND, OR, AND_NOT, OR_NOT
    }
}
