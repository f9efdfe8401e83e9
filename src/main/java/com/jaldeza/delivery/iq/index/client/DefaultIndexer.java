/*
 * Loads the index client class named in the client configuration by reflection, creates one
 * instance through its no-argument constructor and wraps it. Every IndexClient call, shutdown
 * included, is forwarded to that instance with its instruction and result passed through
 * unchanged. newIndexer is the only way to build one, and each call to it creates a new wrapped
 * client.
 */
package com.jaldeza.delivery.iq.index.client;

import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.iq.client.common.config.ClientConfigurationFactory;
import com.jaldeza.delivery.iq.index.api.IndexException;
import com.jaldeza.delivery.iq.index.api.client.EntityMappingInstruction;
import com.jaldeza.delivery.iq.index.api.client.IndexClient;
import com.jaldeza.delivery.iq.index.api.client.IndexInstruction;
import com.jaldeza.delivery.iq.index.api.client.IndexServiceResponseData;
import com.jaldeza.delivery.iq.index.api.client.Instruction;
import com.jaldeza.delivery.iq.index.api.client.UpdateByQueryInstruction;
import com.jaldeza.delivery.iq.index.api.data.DocumentRemoveByQuery;
import com.jaldeza.delivery.iq.index.api.provider.results.BulkResult;

import java.util.List;

/**
 * The {@link DefaultIndexer} is an {@link IndexClient} that wraps the index client named by the
 * configuration ({@code IndexClient@Class}) and delegates to it.
 */
public class DefaultIndexer implements IndexClient {

    /**
     * The wrapped client; set once and never replaced, so all calls on this indexer reach the same
     * instance.
     */
    private final IndexClient indexClient;

    /**
     * Private so that the configuration lookup in newIndexer cannot be bypassed.
     */
    private DefaultIndexer(IndexClient indexClient) {
        this.indexClient = indexClient;
    }

    /**
     * Creates a new DefaultIndexer with the index client class taken from the index client
     * configuration.
     *
     * @return a new DefaultIndexer instance.
     * @throws IndexException in case the configured client could not be instantiated.
     */
    public static DefaultIndexer newIndexer() throws IndexException {
        try {
            // Reads the class name from the ClientConfigurationFactory singleton at each call; a
            // ConfigurationException there is reported like a failed instantiation.
            String indexClientClass = ClientConfigurationFactory.getInstance().getIndexClientConfiguration().getClientClass();
            Class<?> clientClass = Class.forName(indexClientClass);
            // Class.newInstance needs an accessible no-argument constructor; a class that does not
            // implement IndexClient fails the cast with ClassCastException.
            return new DefaultIndexer((IndexClient) clientClass.newInstance());
        } catch (ConfigurationException | ClassNotFoundException | IllegalAccessException | InstantiationException | ClassCastException e) {
            // All five failure kinds become one IndexException whose cause keeps the original
            // error.
            throw new IndexException("Could not instantiate Index Client", e);
        }
    }

    @Override
    public List<IndexServiceResponseData<Void>> sendToIndex(IndexInstruction instruction) {
        // Like every forwarding method below, nothing is caught or changed here; the wrapped
        // client's responses and runtime exceptions reach the caller directly.
        return indexClient.sendToIndex(instruction);
    }

    @Override
    public List<IndexServiceResponseData<BulkResult>> sendToIndexForBulk(IndexInstruction instruction) {
        return indexClient.sendToIndexForBulk(instruction);
    }

    @Override
    public List<IndexServiceResponseData<Void>> sendToIndexForUpdateByQuery(UpdateByQueryInstruction instruction) {
        return indexClient.sendToIndexForUpdateByQuery(instruction);
    }

    @Override
    public List<IndexServiceResponseData<Void>> deleteFromIndex(IndexInstruction instruction) {
        return indexClient.deleteFromIndex(instruction);
    }

    @Override
    public List<IndexServiceResponseData<DocumentRemoveByQuery>> deleteFromIndexByQuery(UpdateByQueryInstruction instruction) {
        return indexClient.deleteFromIndexByQuery(instruction);
    }

    @Override
    public List<IndexServiceResponseData<Void>> configureEntityMapping(EntityMappingInstruction instruction) {
        return indexClient.configureEntityMapping(instruction);
    }

    @Override
    public List<IndexServiceResponseData<Void>> deleteIndex(Instruction instruction) {
        return indexClient.deleteIndex(instruction);
    }

    @Override
    public List<IndexServiceResponseData<Void>> refreshIndex(Instruction instruction) {
        return indexClient.refreshIndex(instruction);
    }

    @Override
    public void shutdown() {
        indexClient.shutdown();
    }
}
