/*
 * Wraps the search client from IQClientWrapper to give PageUpdate two lookups. One fetches a
 * single document by id, and the other collects every page whose relatives keyword field exactly
 * matches a component id. Related-page results are gathered by ranged queries that recurse while
 * the hit count exceeds the current page size. Query failures are logged and rethrown as
 * TelmerexContentDataException.
 */
package com.telmerex.deployer.modules.index;

import com.jaldeza.delivery.deployer.steps.TelmerexContentDataException;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelConstants;
import com.jaldeza.delivery.iq.query.api.Criteria;
import com.jaldeza.delivery.iq.query.api.QueryException;
import com.jaldeza.delivery.iq.query.api.ResultFilter;
import com.jaldeza.delivery.iq.query.client.DefaultSearcher;
import com.jaldeza.delivery.iq.query.result.SearchQueryResult;
import com.jaldeza.delivery.iq.query.result.SearchQueryResultSet;
import com.jaldeza.delivery.iq.query.result.SearchResultFilter;
import com.jaldeza.delivery.iq.query.search.SearchQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("search")
public class SearchHelper {
  private static final Logger LOG = LoggerFactory.getLogger(SearchHelper.class);

  /**
   * The field path dynamicText, delimiter, relatives. findRelatedPages appends the delimiter and
   * keyword to query the exact-match subfield.
   */
  public static final String DYNAMIC_RELATIVES = "dynamicText" + TcmModelConstants.FIELDS_DELIMITER.get()
          + "relatives";
  public static final int FIRST = 0;
  /**
   * Size of the first result range asked for by findRelatedPages.
   */
  private static final int DEFAULT_PAGE_SIZE = 100;

  /**
   * Supplies a search client for each lookup.
   */
  @Autowired
  private IQClientWrapper iqClientWrapper;

  /**
   * Used for searching related pages indexed for a certain componentId
   *
   * @param componentEntityId  the component for which we're trying to find related pages
   * @return the list of related pages. Note that this function collects data from ES cluster, so for every updated
   *         component, we acquire new data.
   */
  @NotNull
  public List<SearchQueryResult> findRelatedPages(String componentEntityId) {
    LOG.debug("Searching for related Pages of Component: {}", componentEntityId);

    // Fetched on each call. findByRangeRecursively sets a result filter on this searcher before
    // every search it makes.
    DefaultSearcher searcher = iqClientWrapper.getSearchClient();
    try {
      Criteria criteria = SearchQuery.newQuery()
              .field(DYNAMIC_RELATIVES + TcmModelConstants.FIELDS_DELIMITER.get() + "keyword", componentEntityId)
              .compile();

      return findByRangeRecursively(criteria, searcher, FIRST, DEFAULT_PAGE_SIZE);

    } catch (QueryException e) {
      String errorMessage = "Could not construct a query using dynamicText.relatives.keyword field.";
      LOG.error(errorMessage, e);
      throw new TelmerexContentDataException(errorMessage, e);
    }

  }

  private List<SearchQueryResult> findByRangeRecursively(
          Criteria criteria,
          DefaultSearcher searcher,
          int from,
          int pageSize) {

    List<SearchQueryResult> result = new ArrayList<>();

    ResultFilter resultFilter = SearchResultFilter
            .create()
            .withResultSetRange(from, pageSize);

    // The range travels on the searcher, not in the criteria, so each recursive call resets it
    // right before its own search.
    searcher.withResultFilter(resultFilter);

    try {
      SearchQueryResultSet searchQueryResultSet = searcher.search(criteria);
      Optional<List<SearchQueryResult>> queryResults = searchQueryResultSet.getQueryResults();
      // Absent results or zero hits yield an empty list and end the recursion.
      if (queryResults.isPresent() && searchQueryResultSet.getHits() != 0) {
        if (searchQueryResultSet.getHits() > pageSize) {
          // Results from the next range are added ahead of this range's own results. Example: with
          // 150 hits and a page size of 100, a second query starts at offset 100.
          result.addAll(findByRangeRecursively(criteria, searcher, pageSize, pageSize + DEFAULT_PAGE_SIZE));
        }
        result.addAll(queryResults.get());
      }

      return result;
    } catch (QueryException e) {
      String errorMessage = "Failed to search with Criteria query: " + criteria.getRawQuery();
      LOG.error(errorMessage, e);
      throw new TelmerexContentDataException(errorMessage, e);
    }
  }

  /**
   * Gets a document from storage by a given ID.
   *
   * @param documentId the ID of the document to get from storage
   * @return the SearchQueryResult from storage, representing a certain document
   */
  public SearchQueryResult searchById(String documentId) {
    LOG.debug("Searching for Document by id: {}", documentId);

    DefaultSearcher searcher = iqClientWrapper.getSearchClient();
    try {

      // Returns the first result when several match, or null when the query finds none. Callers
      // treat null as a document missing from storage.
      return searcher
          .search(SearchQuery.newQuery()
              .id(documentId).compile())
              .getQueryResults()
              .filter(searchQueryResults -> !searchQueryResults.isEmpty())
              .map(searchQueryResults -> searchQueryResults.get(0))
              .orElse(null);

    } catch (QueryException e) {
      LOG.error("Could not construct a query.", e);
      throw new TelmerexContentDataException("Could not construct a query.", e);
    }
  }
}
