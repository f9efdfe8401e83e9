/*
 * Sends page entities and deletions to the search index through the client held by
 * IQClientWrapper, and updates one page's content by an id query. Bulk updates can be split into
 * partitions whose estimated size stays under a configured megabyte limit, with each partition
 * sent as its own bulk request. Every bulk or index call passes its responses to a checker that
 * logs them and decides whether the failures are fatal. A fatal result throws
 * TelmerexContentDataException only when TelmerexSearchIndexStep reports that the pipeline
 * transaction should fail; otherwise it is only logged.
 */
package com.telmerex.deployer.modules.index;

import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.steps.TelmerexContentDataException;
import com.jaldeza.delivery.deployer.steps.TelmerexSearchIndexStep;
import com.jaldeza.delivery.deployer.steps.util.Partitions;
import com.jaldeza.delivery.iq.index.api.client.BulkAction;
import com.jaldeza.delivery.iq.index.api.client.IndexAction;
import com.jaldeza.delivery.iq.index.api.client.IndexInstruction;
import com.jaldeza.delivery.iq.index.api.client.IndexServiceResponseData;
import com.jaldeza.delivery.iq.index.api.client.UpdateByQueryInstruction;
import com.jaldeza.delivery.iq.index.api.data.BaseEntity;
import com.jaldeza.delivery.iq.index.api.data.EntityContentField;
import com.jaldeza.delivery.iq.index.api.provider.results.BulkResult;
import com.jaldeza.delivery.iq.index.client.IqIndexingLogger;
import com.jaldeza.delivery.iq.index.instruction.DefaultIndexInstruction;
import com.jaldeza.delivery.iq.index.instruction.UpdateByQueryIndexInstruction;
import com.jaldeza.delivery.iq.index.models.BaseBulkEntity;
import com.jaldeza.delivery.iq.index.models.BaseUpdateByQueryEntity;
import com.jaldeza.delivery.iq.index.models.ContentField;
import com.jaldeza.delivery.iq.query.api.QueryException;
import com.jaldeza.delivery.iq.query.result.SearchQueryResult;
import com.jaldeza.delivery.iq.query.search.SearchQuery;
import com.telmerex.util.ObjectSize;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("search")
public class TcmModelIndexer {

    private static final Logger LOG = LoggerFactory.getLogger(TcmModelIndexer.class);

    private static final String FATAL_INDEXING_ERROR_MESSAGE =
            "All indexing operations failed. Please review the failed operations in iq-indexing-error.log";
    private static final String FATAL_BULK_ERROR_MESSAGE =
            "Bulk operation failed. Please review the failed operations in log";
    /**
     * Set on every entity built for a bulk delete.
     */
    private static final int BULK_RETRY_COUNT = 3;
    /**
     * 1024 * 1024, used to turn the byte estimate from ObjectSize.sizeof into megabytes.
     */
    private static final long BYTES_PER_MB = 1048576;

    /**
     * When true (the default), bulk updates are split by size before sending; when false, the
     * whole list goes out as one bulk request.
     */
    @Value("${opensearch.bulk.limit:true}")
    private boolean doLimitBulk;

    /**
     * Megabyte ceiling per bulk partition, compared against a size rounded to whole megabytes.
     */
    @Value("${opensearch.bulk.max.size.mb:10}")
    private int maxBulkSize;

    private final IQClientWrapper iqClientWrapper;

    public TcmModelIndexer(IQClientWrapper iqClientWrapper) {
        this.iqClientWrapper = iqClientWrapper;
    }

    /**
     * Partitioning starts with the full list size as the partition size, so the list begins as one
     * partition and is only cut down if it is too large. Partitions are sent in order, and a fatal
     * error thrown for one partition stops the ones after it.
     */
    public void updateByBulk(ProcessingContext processingContext, List<BaseEntity> bulkEntities) {
        LOG.debug("Performing Bulk update in OpenSearch for {} Pages", bulkEntities.size());

        if (processingContext == null) {
            throw new TelmerexContentDataException("ProcessingContext cannot be null");
        }

        if (doLimitBulk) {
            Partitions<BaseEntity> partitions = this.splitIntoPartitionBySize(bulkEntities, bulkEntities.size(), this.maxBulkSize);
            LOG.debug("Did split list of entities with size {} into {} partitions by max Bulk size {} Mb",
                    bulkEntities.size(), partitions.size(), this.maxBulkSize);
            for (List<BaseEntity> partitionEntities : partitions) {
                performBulk(processingContext, partitionEntities, BulkAction.UPDATE);
            }
        } else {
            LOG.debug("Limit Bulk size is turned off");
            performBulk(processingContext, bulkEntities, BulkAction.UPDATE);
        }
    }

    // Recursively shrinks the partition size until no multi-entity partition exceeds maxSize megabytes.
    Partitions<BaseEntity> splitIntoPartitionBySize(List<BaseEntity> entities, int partitionSize, int maxSize) {
        var partitions = Partitions.ofSize(entities, partitionSize);

        // When every partition already holds a single entity, nothing can be split further and the
        // partitions are returned as they are, even if one entity alone is above the limit.
        if (partitions.size() != entities.size()) {
            for (List<BaseEntity> partition : partitions) {
                // Rounded to whole megabytes, so with a 10 MB limit a partition estimated at 10.4
                // MB rounds to 10 and is kept.
                double partTotalSize = Math.round(ObjectSize.sizeof(partition) / (double) BYTES_PER_MB);

                if (partTotalSize > maxSize) {
                    if (partition.size() > 1) {
                        var partTotalSizeByMax = partTotalSize / maxSize;
                        // The divisor is the overshoot ratio rounded up but capped at maxSize, so
                        // one pass shrinks the partition size by at most that factor. Example: 100
                        // entities, limit 10, first partition 25 MB gives 25 / 10 = 2.5, ceiling
                        // 3, 100 / 3 = 33.3, and the recursion retries with 34. At 250 MB the
                        // ratio 25 is capped to 10, giving size 10, and later passes split further
                        // if needed.
                        var newPartitionSize = (double) partitionSize / Math.min(Math.ceil(partTotalSizeByMax), maxSize);
                        // Recursion restarts from the whole entity list, so every partition is
                        // checked again at the new size.
                        return splitIntoPartitionBySize(entities, (int) Math.ceil(newPartitionSize), maxSize);
                    }
                }
            }
        }
        return partitions;
    }

    /**
     * Deletes are not size-partitioned: each id becomes an entity that carries only the id, the
     * DELETE action and the retry count, and all of them go out in one bulk request.
     */
    public void deleteDocumentsByBulk(ProcessingContext processingContext, List<String> ids) {
        LOG.debug("Performing Bulk delete in OpenSearch for: {}", ids);

        if (processingContext == null) {
            throw new TelmerexContentDataException("ProcessingContext cannot be null");
        }

        List<BaseEntity> bulkEntities = ids.stream().map(id -> {
            BaseBulkEntity baseBulkEntity = new BaseBulkEntity();
            baseBulkEntity.setId(id);
            baseBulkEntity.setBulkAction(BulkAction.DELETE);
            baseBulkEntity.setRetryCount(BULK_RETRY_COUNT);
            return baseBulkEntity;
        }).collect(Collectors.toList());

        performBulk(processingContext, bulkEntities, BulkAction.DELETE);
    }

    /**
     * Wraps the given entities in a single bulk instruction. The bulkAction argument is used only
     * to tag the response logging.
     */
    private void performBulk(ProcessingContext processingContext, List<BaseEntity> bulkEntities, BulkAction bulkAction) {
        IndexInstruction bulkInstruction = new DefaultIndexInstruction();
        bulkInstruction.setEntities(bulkEntities);
        bulkInstruction.setIndexAction(IndexAction.Bulk);

        var responses = iqClientWrapper.getIndexClient().sendToIndexForBulk(bulkInstruction);

        // Bulk responses are logged and checked here. A fatal error surfaces as a
        // TelmerexContentDataException.
        processBulkOperationResponses(processingContext.getExecutionId(), responses, bulkAction);
    }

    /**
     * Builds a query matching only the page's id and sends one update-by-query instruction that
     * sets the new content on it. A QueryException from building the query is logged and rethrown
     * as TelmerexContentDataException.
     */
    public List<IndexServiceResponseData<Void>> updatePageContentByQuery(SearchQueryResult pageQueryResult,
                                                                         ContentField contentField) {
        LOG.debug("Updating Content of Page: {} in ES", pageQueryResult.getId());
        try {
            var query = SearchQuery.newQuery()
                    .id(pageQueryResult.getId())
                    .compile()
                    .getRawQuery();

            return iqClientWrapper.getIndexClient().sendToIndexForUpdateByQuery(
                    constructUpdateByQueryInstruction(query, constructUpdateByQueryEntity(pageQueryResult, contentField)));
        } catch (QueryException e) {
            LOG.error("Couldn't construct SearchQuery", e);
            throw new TelmerexContentDataException("Couldn't construct SearchQuery", e);
        }
    }

    private UpdateByQueryInstruction constructUpdateByQueryInstruction(String query, BaseUpdateByQueryEntity entity) {
        var updateByQueryInstruction = new UpdateByQueryIndexInstruction();
        updateByQueryInstruction.setEntities(Collections.singletonList(entity));
        updateByQueryInstruction.setIndexAction(IndexAction.UpdateIndexByQuery);
        updateByQueryInstruction.setQuery(query);
        return updateByQueryInstruction;
    }

    /**
     * Item type and publication id are copied from the search result along with the id, so the
     * update entity identifies the same document the query matched.
     */
    private BaseUpdateByQueryEntity constructUpdateByQueryEntity(SearchQueryResult pageQueryResult, EntityContentField contentField) {
        var entity = new BaseUpdateByQueryEntity();
        entity.setItemType(pageQueryResult.getItemType());
        entity.setId(pageQueryResult.getId());
        entity.setContent(contentField);
        entity.setPublicationId(pageQueryResult.getPublicationId());
        return entity;
    }

    /**
     * Sends an empty default instruction, so the refresh targets whatever index the client
     * resolves by default.
     */
    public void refreshIndex() {
        iqClientWrapper.getIndexClient().refreshIndex(new DefaultIndexInstruction());
    }

    public void index(ProcessingContext processingContext, List<BaseEntity> entities) {

        if (processingContext == null) {
            throw new TelmerexContentDataException("ProcessingContext cannot be null");
        }
        String execId = processingContext.getExecutionId();

        IndexInstruction indexInstruction = new DefaultIndexInstruction();
        indexInstruction.setEntities(entities);
        indexInstruction.setIndexAction(IndexAction.IndexDocument);

        // Unlike the bulk path, these responses have no payload, and fatality is judged by
        // processIndexOperationResponses.
        var responses = iqClientWrapper.getIndexClient().sendToIndex(indexInstruction);

        processIndexOperationResponses(execId, responses);
    }

    /**
     * Every bulk response is logged before the check. A single error response among them counts as
     * fatal, which is stricter than the plain index path.
     */
    private void processBulkOperationResponses(String execId, List<IndexServiceResponseData<BulkResult>> responses, BulkAction bulkAction) {
        if (responses.isEmpty()) {
            return;
        }

        logBulkOperations(execId, responses, bulkAction);

        // Without the configured flag, a fatal bulk error is only logged and the caller carries
        // on.
        if (responses.stream().anyMatch(IndexServiceResponseData::isErrorResponse)) {
            LOG.error(FATAL_BULK_ERROR_MESSAGE);
            if (TelmerexSearchIndexStep.doFailPipelineTransactionOnFatalIndexingError()) {
                LOG.error("Failing publish transaction completely, as we're configured to do so.");
                throw new TelmerexContentDataException(FATAL_BULK_ERROR_MESSAGE);
            }
        }
    }

    /**
     * The three cases are all failed (fatal, with a possible throw), some failed (warning, with
     * successes and failures logged separately), and none failed (successes logged). An empty list
     * logs nothing.
     */
    private void processIndexOperationResponses(String execId,  List<IndexServiceResponseData<Void>> responses) {
        if (responses.isEmpty()) {
            return;
        }

        // Checked before anyMatch, because a list where every response failed also matches
        // anyMatch and must be treated as fatal instead.
        if (responses.stream().allMatch(IndexServiceResponseData::isErrorResponse)) {
            LOG.error(FATAL_INDEXING_ERROR_MESSAGE);
            logFailedIndexOperations(execId, responses);
            if (TelmerexSearchIndexStep.doFailPipelineTransactionOnFatalIndexingError()) {
                LOG.error("Failing publish transaction completely, as we're configured to do so.");
                throw new TelmerexContentDataException(FATAL_INDEXING_ERROR_MESSAGE);
            }
        } else if (responses.stream().anyMatch(IndexServiceResponseData::isErrorResponse)) {
            LOG.warn("Some indexing operations failed. Please review the failed operations in iq-indexing.log and retry publishing.");
            logSucceededOperations(execId, responses.stream().filter(succeededOp -> !succeededOp.isErrorResponse()).collect(Collectors.toList()));
            logFailedIndexOperations(execId, responses.stream().filter(IndexServiceResponseData::isErrorResponse).collect(Collectors.toList()));
        } else {
            logSucceededOperations(execId, responses);
        }
    }

    private void logBulkOperations(String execId, List<IndexServiceResponseData<BulkResult>> responses, BulkAction bulkAction) {
        responses.forEach(response -> IqIndexingLogger.logBulk(execId, response, bulkAction));
    }

    private void logFailedIndexOperations(String execId, List<IndexServiceResponseData<Void>> responses) {
        responses.forEach(r -> IqIndexingLogger.logFailed(execId, r));
    }

    private void logSucceededOperations(String execId, List<IndexServiceResponseData<Void>> responses) {
        responses.forEach(r -> IqIndexingLogger.logSucceeded(execId, r));
    }
}
