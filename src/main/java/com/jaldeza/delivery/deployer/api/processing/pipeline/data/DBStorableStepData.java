/*
 * Step data whose value can be rendered as a single string.
 */
package com.jaldeza.delivery.deployer.api.processing.pipeline.data;

public interface DBStorableStepData {
    String getValueAsString();
}
