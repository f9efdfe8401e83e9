package com.jaldeza.delivery.iq.index.api.client;

/**
 * Interface representing an Update-By-Query instruction
 */
public interface UpdateByQueryInstruction extends IndexInstruction {
    /**
     * Sets the query used to update the documents
     *
     * @param query the query used to update the documents
     */
    void setQuery(String query);

    /**
     * Returns the query used to update the documents
     *
     * @return the query used to update the documents
     */
    String getQuery();

    /**
     * Sets to indicate if the query should be run in execution
     *
     * @param update true if the query should be run in execution
     */
    void setUpdate(boolean update);

    /**
     * Returns true if the query will be run in execution
     *
     * @return true if the query will be run in execution
     */
    boolean isUpdate();
}
