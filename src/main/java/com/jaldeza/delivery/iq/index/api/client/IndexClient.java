package com.jaldeza.delivery.iq.index.api.client;

import com.jaldeza.delivery.iq.index.api.data.DocumentRemoveByQuery;
import com.jaldeza.delivery.iq.index.api.provider.results.BulkResult;

import java.util.List;

/**
 * The index client provides methods for all index operations
 */
public interface IndexClient {
    /**
     * Sends the instruction content (entities, mappings, analyzers, etc) to the configured indexer service
     *
     * @param instruction the index request
     * @return the response, if no response data or a failure happened a response with a null content is returned
     */
    List<IndexServiceResponseData<Void>> sendToIndex(IndexInstruction instruction);

    /**
     * Sends a bulk request to the configured indexer service (after setting the instruction.action to IndexAction.Bulk)
     *
     * @param instruction the index request (entities, mappings, analyzers, etc)
     * @return the response, if no response data or a failure happened a response with a null content is returned
     */
    List<IndexServiceResponseData<BulkResult>> sendToIndexForBulk(IndexInstruction instruction);

    /**
     * Sends the instruction content (entities, mappings, analyzers, etc) to the configured indexer service
     *
     * @param instruction the index request
     * @return the response, if no response data or a failure happened a response with a null content is returned
     */
    List<IndexServiceResponseData<Void>> sendToIndexForUpdateByQuery(UpdateByQueryInstruction instruction);

    /**
     * Sends a delete request to the configured indexer service (entities, mappings, analyzers, etc)
     *
     * @param instruction the index request
     * @return the response, if no response data or a failure happened a response with a null content is returned
     */
    List<IndexServiceResponseData<Void>> deleteFromIndex(IndexInstruction instruction);

    /**
     * Sends a data-remove by query request to the configured indexer service (entities, mappings, analyzers, etc)
     *
     * @param instruction the index request
     * @return the response, if no response data or a failure happened a response with a null content is returned
     */
    List<IndexServiceResponseData<DocumentRemoveByQuery>> deleteFromIndexByQuery(UpdateByQueryInstruction instruction);

    /**
     * Configures the entity mapping (index configuration instance) to the configured indexer service / indexes
     *
     * @param instruction the configuration request, holding the fields, analyzers, index name, etc
     * @return the response, if no response data or a failure happened a response with a null content is returned
     */
    List<IndexServiceResponseData<Void>> configureEntityMapping(EntityMappingInstruction instruction);

    /**
     * Deletes the index
     *
     * @param instruction the index request
     * @return the response, if no response data or a failure happened a response with a null content is returned
     */
    List<IndexServiceResponseData<Void>> deleteIndex(Instruction instruction);

    /**
     * Flushes and refreshes one or more indices
     *
     * @param instruction the index request
     * @return the response, if no response data or a failure happened a response with a null content is returned
     */
    List<IndexServiceResponseData<Void>> refreshIndex(Instruction instruction);

    /**
     * Shuts down the client, implementations will close any connections
     */
    void shutdown();
}
