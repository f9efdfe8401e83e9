package com.jaldeza.delivery.iq.index.api.client;

import java.net.URL;
import java.util.List;

/**
 * An index entity acts as a container/instruction for all index related info to be communicated to the index service(s)
 */
public interface Instruction {
    /**
     * Set the index name that should be used, will override value set via global setting, can be null
     *
     * @param indexName index name to set, can be null
     */
    void setIndexName(String indexName);

    /**
     * Get the index name that should be used
     *
     * @return the index name that should be used
     */
    String getIndexName();

    /**
     * Get the index service url
     *
     * @return the index service url
     */
    List<URL> getIndexServiceUrls();

    /**
     * Set the index service url
     *
     * @param indexServiceUrls the index service url
     */
    void setIndexServiceUrls(List<URL> indexServiceUrls);

    /**
     * Get the index action
     *
     * @return get the index action
     */
    IndexAction getIndexAction();

    /**
     * Set the index action
     *
     * @param indexAction the index action
     */
    void setIndexAction(IndexAction indexAction);
}
