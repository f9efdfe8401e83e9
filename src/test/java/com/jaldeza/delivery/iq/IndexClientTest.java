/*
 * Exercises the index client and the searcher against a local service started by
 * IqStandInSupport.start, which sets the index and query service URIs as system properties. The
 * first test runs one ordered scenario on a shared index: it maps a field, indexes four pages,
 * bulk-updates one, deletes one by id, deletes by a range query, refreshes and searches, and each
 * assertion depends on the steps before it. The second test checks how a refused delete is
 * reported.
 */
package com.jaldeza.delivery.iq;

import com.jaldeza.delivery.iq.api.common.EntityFieldType;
import com.jaldeza.delivery.iq.index.api.client.BulkAction;
import com.jaldeza.delivery.iq.index.api.client.IndexClient;
import com.jaldeza.delivery.iq.index.api.client.IndexServiceResponseData;
import com.jaldeza.delivery.iq.index.api.data.DocumentRemoveByQuery;
import com.jaldeza.delivery.iq.index.api.provider.results.BulkResult;
import com.jaldeza.delivery.iq.index.client.DefaultIndexer;
import com.jaldeza.delivery.iq.index.client.http.ApiErrorResponse;
import com.jaldeza.delivery.iq.index.client.http.ApiException;
import com.jaldeza.delivery.iq.index.instruction.DefaultEntityMappingInstruction;
import com.jaldeza.delivery.iq.index.instruction.DefaultIndexInstruction;
import com.jaldeza.delivery.iq.index.instruction.UpdateByQueryIndexInstruction;
import com.jaldeza.delivery.iq.index.models.BaseBulkEntity;
import com.jaldeza.delivery.iq.index.models.ContentField;
import com.jaldeza.delivery.iq.index.models.DefaultEntityMapping;
import com.jaldeza.delivery.iq.index.models.DefaultIndexConfiguration;
import com.jaldeza.delivery.iq.query.client.DefaultSearcher;
import com.jaldeza.delivery.iq.query.result.SearchQueryResult;
import com.jaldeza.delivery.iq.query.result.SearchQueryResultSet;
import com.jaldeza.delivery.iq.query.search.SearchQuery;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.jaldeza.delivery.iq.IqStandInSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IndexClientTest {

    /**
     * Shared by both tests; the 404 test only deletes an id that was never indexed, so it does not
     * disturb the first test.
     */
    private static final String INDEX = "index-client-test";

    @BeforeClass
    public static void startService() throws Exception {
        // Runs before any client is created, so newIndexer and newSearcher see the service URIs.
        IqStandInSupport.start();
    }

    @Test
    public void indexesUpdatesAndDeletesWhatTheSearchThenFinds() throws Exception {
        IndexClient indexer = DefaultIndexer.newIndexer();

        // year is mapped as an integer so the range query below can match it numerically.
        DefaultEntityMapping year = new DefaultEntityMapping();
        year.setFieldName("year");
        year.setFieldType(EntityFieldType.INTEGER);
        DefaultIndexConfiguration configuration = new DefaultIndexConfiguration();
        configuration.setMappings(Collections.singletonList(year));
        DefaultEntityMappingInstruction mapping = new DefaultEntityMappingInstruction();
        mapping.setIndexName(INDEX);
        mapping.setEntityMappingConfiguration(configuration);
        assertSucceeded(indexer.configureEntityMapping(mapping));

        // The search at the end finds tcm_1-1 and tcm_1-2, and the range delete removes tcm_1-3,
        // so each setEntity call here is expected to add a page to the same instruction.
        DefaultIndexInstruction index = instruction();
        index.setEntity(page("tcm_1-1", "english", Locale.US, "solar panels", 2019));
        index.setEntity(page("tcm_1-2", "english", Locale.US, "wind turbines", 2021));
        index.setEntity(page("tcm_1-3", "english", Locale.US, "coal plants", 2010));
        index.setEntity(page("tcm_1-4", "english", Locale.US, "old windmills", 1990));
        assertSucceeded(indexer.sendToIndex(index));

        BaseBulkEntity update = new BaseBulkEntity();
        update.setId("tcm_1-2");
        update.setBulkAction(BulkAction.UPDATE);
        update.setContent(new ContentField("english", "wind turbines at sea"));
        DefaultIndexInstruction bulk = instruction();
        bulk.setEntity(update);
        List<IndexServiceResponseData<BulkResult>> bulkResponses = indexer.sendToIndexForBulk(bulk);
        assertSucceeded(bulkResponses);
        // Besides the HTTP status, the bulk result's own errors flag must be false.
        assertFalse(bulkResponses.get(0).getApiResponse().get().getResponseData().getErrors());

        DefaultIndexInstruction delete = instruction();
        // Addressed by id, so content is null and year is 0.
        delete.setEntity(page("tcm_1-4", "english", Locale.US, null, 0));
        assertSucceeded(indexer.deleteFromIndex(delete));

        UpdateByQueryIndexInstruction byQuery = new UpdateByQueryIndexInstruction();
        byQuery.setIndexName(INDEX);
        byQuery.setQuery(SearchQuery.newQuery().range("year", 2000, 2015).compile().getRawQuery());
        // Years left are 2019, 2021 and 2010, since 1990 was deleted above; only 2010 (tcm_1-3)
        // falls in 2000–2015, hence one deleted document.
        List<IndexServiceResponseData<DocumentRemoveByQuery>> removed = indexer.deleteFromIndexByQuery(byQuery);
        assertEquals(1, removed.get(0).getApiResponse().get().getResponseData().getDeleted());

        DefaultIndexInstruction refresh = instruction();
        // Refreshed so the search below sees the preceding writes.
        assertSucceeded(indexer.refreshIndex(refresh));

        SearchQueryResultSet all = DefaultSearcher.newSearcher().withIndexName(INDEX)
                .search(SearchQuery.newQuery().field("publicationId", 5).compile());
        List<SearchQueryResult> results = all.getQueryResults().get();
        // Ids are sorted before comparing so result order does not matter.
        assertEquals("[tcm_1-1, tcm_1-2]", results.stream().map(SearchQueryResult::getId).sorted()
                .collect(Collectors.toList()).toString());
        // The bulk UPDATE replaced the content of tcm_1-2.
        assertEquals("wind turbines at sea", results.stream().filter(r -> r.getId().equals("tcm_1-2"))
                .findFirst().get().getContent().get());
    }

    @Test
    public void aRefusedCallGivesAnErrorResponse() throws Exception {
        DefaultIndexInstruction delete = instruction();
        delete.setEntity(page("tcm_1-404", "english", Locale.US, null, 0));

        // The delete is expected to be refused with a 404, which comes back as an error response
        // rather than as a thrown exception.
        IndexServiceResponseData<Void> response = DefaultIndexer.newIndexer().deleteFromIndex(delete).get(0);

        assertTrue(response.isErrorResponse());
        assertEquals(404, response.getStatusCode());
        // An error response carries the original ApiException, whose code matches the response
        // status code.
        ApiException error = (ApiException) ((ApiErrorResponse<?>) response.getApiResponse().get())
                .getOriginalException().get();
        assertEquals(404, error.getCode());
    }

    private static DefaultIndexInstruction instruction() {
        DefaultIndexInstruction instruction = new DefaultIndexInstruction();
        instruction.setIndexName(INDEX);
        return instruction;
    }

    private static void assertSucceeded(List<? extends IndexServiceResponseData<?>> responses) {
        // An empty response list fails, and each response's status code is used as the failure
        // text.
        assertFalse(responses.isEmpty());
        responses.forEach(response -> assertFalse(String.valueOf(response.getStatusCode()), response.isErrorResponse()));
    }
}
