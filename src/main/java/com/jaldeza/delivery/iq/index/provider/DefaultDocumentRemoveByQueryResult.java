/*
 * Remove result that adds the raw response body to the inherited removal fields; setBody stores it
 * and getResultBody returns it unchanged.
 */
package com.jaldeza.delivery.iq.index.provider;

import com.jaldeza.delivery.iq.index.api.provider.results.DocumentRemoveByQueryResult;

public class DefaultDocumentRemoveByQueryResult extends DefaultDocumentRemoveResult implements DocumentRemoveByQueryResult {

    private String body;
    @Override
    public String getResultBody() {
        return this.body;
    }

    public void setBody(String body) {this.body = body;}
}
