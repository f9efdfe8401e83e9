/*
 * A fluent builder for search queries. Each condition method returns a BooleanOperation, and its
 * and() or or() hands back a Query for the next condition, so calls alternate between the two
 * types until compile() on the last operation yields Criteria. groupStart and groupEnd bracket
 * nested conditions, and not() returns a Query, which leaves the chain ready for another
 * condition. Most steps declare QueryException.
 */
package com.jaldeza.delivery.iq.query.api;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

public interface Query {

    Query groupStart() throws QueryException;

    Query not();

    /**
     * Returns an Optional, so a query may carry no BooleanOperationType at all.
     */
    Optional<BooleanOperationType> getBooleanOperation();

    BooleanOperation id(String queryToBeSearched) throws QueryException;

    /**
     * This overload adds a publication id and major and minor version numbers, all given as ints,
     * to the id lookup.
     */
    BooleanOperation id(String queryToBeSearched, int publicationId, int majorVersion, int minorVersion) throws QueryException;

    BooleanOperation multiMatch(String queryToBeSearched) throws QueryException;

    BooleanOperation multiMatch(List<String> propertiesToBeLookedInto, String queryToBeSearched) throws QueryException;

    /**
     * The MatchOperation argument takes either AND or OR; the shorter overloads leave it out.
     */
    BooleanOperation multiMatch(List<String> propertiesToBeLookedInto, String queryToBeSearched, MatchOperation operation) throws QueryException;

    BooleanOperation itemType(String queryToBeSearched) throws QueryException;

    BooleanOperation field(String fieldName, String queryToBeSearched) throws QueryException;

    BooleanOperation field(String fieldName, TermValue value) throws QueryException;

    /**
     * The three field overloads accept a plain String, a TermValue that carries a match mode and a
     * boost, or any Object.
     */
    BooleanOperation field(String fieldName, Object queryObject) throws QueryException;


    /**
     * Each range type comes as a pair: one without flags, and one with includeLowerVal and
     * includeHigherVal flags that say whether each end is inclusive.
     */
    BooleanOperation range(String fieldName, OffsetDateTime startRange, OffsetDateTime endRange) throws QueryException;

    BooleanOperation range(String fieldName, OffsetDateTime startRange, OffsetDateTime endRange,
                           boolean includeLowerVal, boolean includeHigherVal) throws QueryException;

    BooleanOperation range(String fieldName, Integer startRange, Integer endRange) throws QueryException;

    BooleanOperation range(String fieldName, Integer startRange, Integer endRange,
                           boolean includeLowerVal, boolean includeHigherVal) throws QueryException;

    BooleanOperation range(String fieldName, Double startRange, Double endRange) throws QueryException;

    BooleanOperation range(String fieldName, Double startRange, Double endRange,
                           boolean includeLowerVal, boolean includeHigherVal) throws QueryException;

    BooleanOperation range(String fieldName, Float startRange, Float endRange) throws QueryException;

    BooleanOperation range(String fieldName, Float startRange, Float endRange,
                           boolean includeLowerVal, boolean includeHigherVal) throws QueryException;

    BooleanOperation range(String fieldName, Long startRange, Long endRange) throws QueryException;

    BooleanOperation range(String fieldName, Long startRange, Long endRange,
                           boolean includeLowerVal, boolean includeHigherVal) throws QueryException;

    BooleanOperation range(String fieldName, String startRange, String endRange) throws QueryException;

    BooleanOperation range(String fieldName, String startRange, String endRange,
                           boolean includeLowerVal, boolean includeHigherVal) throws QueryException;

    /**
     * The grouped methods take a list of field names and a list of values and return an Operation,
     * which offers compile and sorting but no and() or or(), so no further condition can follow.
     */
    Operation groupedAnd(List<String> fields, List<?> queryObject) throws QueryException;

    Operation groupedOr(List<String> fields, List<?> queryObjects) throws QueryException;

    Operation groupedNot(List<String> fields, List<?> queryObject) throws QueryException;

    Query withOperation(BooleanOperation booleanOperation);

    Query sortFieldsDescending(List<String> fields);

    Query sortFieldsAscending(List<String> fields);

    Query groupEnd() throws QueryException;

}
