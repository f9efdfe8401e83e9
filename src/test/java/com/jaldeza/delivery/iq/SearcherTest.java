/*
 * Before each test, three page entities are indexed into one named index. Each test then searches
 * them through the searcher, the REST query client or the configurer, and compares the hit ids in
 * result order. IqStandInSupport.start() runs first in the setup so that the indexer and searcher
 * have a service to reach. The last test wraps its search in IqStandInSupport.restart and expects
 * a QueryException, not results.
 */
package com.jaldeza.delivery.iq;

import com.jaldeza.delivery.common.cache.LocaleDataCache;
import com.jaldeza.delivery.iq.index.client.DefaultIndexer;
import com.jaldeza.delivery.iq.index.instruction.DefaultIndexInstruction;
import com.jaldeza.delivery.iq.query.api.QueryException;
import com.jaldeza.delivery.iq.query.client.DefaultConfigurer;
import com.jaldeza.delivery.iq.query.client.DefaultSearcher;
import com.jaldeza.delivery.iq.query.client.rest.RestQueryClient;
import com.jaldeza.delivery.iq.query.result.SearchQueryResult;
import com.jaldeza.delivery.iq.query.result.SearchQueryResultSet;
import com.jaldeza.delivery.iq.query.result.SearchResultFilter;
import com.jaldeza.delivery.iq.query.search.SearchQuery;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import static com.jaldeza.delivery.iq.IqStandInSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SearcherTest {

    private static final String INDEX = "searcher-test";

    /**
     * Runs before every test, so all three entities are sent again each time. The later check of
     * three hits for publicationId 5 shows that each page carries that publication and that each
     * setEntity call adds an entity rather than replacing the one before.
     */
    @Before
    public void indexPages() throws Exception {
        IqStandInSupport.start();
        DefaultIndexInstruction index = new DefaultIndexInstruction();
        index.setIndexName(INDEX);
        index.setEntity(page("tcm_2-1", "english", Locale.US, "Solar panels on the roof", 2019));
        index.setEntity(page("tcm_2-2", "english", Locale.UK, "Wind turbines at sea", 2021));
        index.setEntity(page("tcm_2-3", "dutch", new Locale("nl", "NL"), "Zonnepanelen op het dak", 2020));
        DefaultIndexer.newIndexer().sendToIndex(index);
    }

    @Test
    public void findsWhatWasIndexed() throws Exception {
        DefaultSearcher searcher = DefaultSearcher.newSearcher().withIndexName(INDEX);

        // Only the US page matches "solar panels"; the Dutch page's "Zonnepanelen" is a different
        // token.
        assertEquals("[tcm_2-1]", ids(searcher.search(SearchQuery.newQuery().field("content", "solar panels").compile())));
        assertEquals("[tcm_2-1]", ids(searcher.search(SearchQuery.newQuery()
                .field("locale", "en_US").and().field("content", "roof").compile())));
        // Each side of the or() matches one page, "wind" the UK page and "zonnepanelen" the Dutch
        // one. Because ids() keeps result order, this also fixes the order of the hits.
        assertEquals("[tcm_2-2, tcm_2-3]", ids(searcher.search(SearchQuery.newQuery()
                .field("content", "wind").or().field("content", "zonnepanelen").compile())));
        // not() applies to the whole group. Of the three publication-5 pages it removes the two
        // that the grouped or() matches, which leaves tcm_2-1.
        assertEquals("[tcm_2-1]", ids(searcher.search(SearchQuery.newQuery().field("publicationId", 5).and().not()
                .groupStart().field("content", "wind").or().field("content", "zonnepanelen").groupEnd().compile())));
        // Both bounds are inclusive here: 2020 and 2021 are kept and 2019 is dropped.
        assertEquals("[tcm_2-2, tcm_2-3]", ids(searcher.search(SearchQuery.newQuery()
                .range("year", 2020, 2021, true, true).compile())));
        assertEquals("[tcm_2-3]", ids(searcher.search(SearchQuery.newQuery().id("tcm_2-3").compile())));

        // The filter stays on the searcher for later searches. With 3 matches, a start of 1 skips
        // the first hit while getHits still reports all 3, and the excluded rawContent comes back
        // as null.
        searcher.withResultFilter(SearchResultFilter.create().withResultSetRange(1, 3)
                .excludeFields(Collections.singleton("rawContent")));
        SearchQueryResultSet page = searcher.search(SearchQuery.newQuery().field("publicationId", 5).compile());
        assertEquals(3, page.getHits());
        assertEquals("[tcm_2-2, tcm_2-3]", ids(page));
        assertEquals(null, page.getQueryResults().get().get(0).getRawContent());

        // This replaces the earlier filter, so the range and the rawContent exclusion no longer
        // apply. The highlight map is keyed by field plus language suffix ("content.english"), and
        // the matched term is wrapped in <em>.
        searcher.withResultFilter(SearchResultFilter.create().enableHighlighting());
        SearchQueryResult highlighted = searcher.search(SearchQuery.newQuery().field("content", "sea").compile())
                .getQueryResults().get().get(0);
        assertEquals("[Wind turbines at <em>sea</em>]", highlighted.getHighlighted().get().get("content.english").toString());
        assertEquals("{\"id\":\"tcm_2-2\"}", highlighted.getRawContent());
    }

    @Test
    public void searchTextWithAQuoteIsSentAsTextAndAPlainSortAfterAStringSortIsPlain() throws Exception {
        DefaultSearcher searcher = DefaultSearcher.newSearcher().withIndexName(INDEX);
        // The quoted word is part of the text. The search must still find tcm_2-1 rather than fail
        // on the quote.
        assertEquals("[tcm_2-1]", ids(searcher.search(SearchQuery.newQuery().multiMatch("\"solar\" panels").compile())));

        // The raw query is both the check and the failure message. No part of it, neither the
        // string sort on title nor the descending sort on year, may contain "keyword".
        String sorted = SearchQuery.newQuery().sortStringFieldsAscending(Collections.singletonList("title"))
                .sortFieldsDescending(Collections.singletonList("year")).field("publicationId", 5).compile().getRawQuery();
        assertFalse(sorted, sorted.contains("keyword"));
    }

    @Test
    public void searchesByIdAndLoadsTheLocaleMap() throws Exception {
        // This bypasses DefaultSearcher. The result set and hit classes are passed in for the
        // client to build the response into.
        SearchQueryResultSet byId = new RestQueryClient().searchById(INDEX, "tcm_2-3",
                SearchQueryResultSet.class, SearchQueryResult.class);
        assertEquals("[tcm_2-3]", ids(byId));
        assertEquals(Locale.forLanguageTag("nl-NL"), byId.getQueryResults().get().get(0).getLocale().get());

        // Fills the shared LocaleDataCache singleton, so it stays loaded for later tests in the
        // same JVM. The map goes from a language name to a locale string, matching the Dutch page
        // indexed above.
        DefaultConfigurer.newConfigurer().loadLocaleLanguageConfiguration();
        assertTrue(LocaleDataCache.INSTANCE.isLoaded());
        assertEquals("nl_NL", LocaleDataCache.INSTANCE.getLocaleMap().get("dutch"));
    }

    @Test
    public void aSearchOnAnUnreachableServiceEndsInAQueryException() throws Exception {
        DefaultSearcher searcher = DefaultSearcher.newSearcher().withIndexName(INDEX);
        // The search runs inside the callback. Returning normally fails the test, and a
        // QueryException must carry a non-empty message.
        IqStandInSupport.restart(() -> {
            try {
                searcher.search(SearchQuery.newQuery().id("tcm_2-1").compile());
                fail("searched without a service");
            } catch (QueryException e) {
                assertFalse(e.getMessage().isEmpty());
            }
        });
    }

    /**
     * Joins hit ids in result order through List.toString, for example "[tcm_2-2, tcm_2-3]", so
     * the assertions check order as well as membership.
     */
    private static String ids(SearchQueryResultSet results) {
        List<String> ids = results.getQueryResults().get().stream().map(SearchQueryResult::getId).collect(Collectors.toList());
        return ids.toString();
    }
}
