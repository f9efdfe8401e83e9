package com.jaldeza.delivery.deployer.state;

/**
 * Helper class to deal with the BinaryStorage and to generate the location for referencing {@code StepData}
 */
public class HybridStoreHelper {

    /**
     * Example: executionId "tcm:5", pipelineId "p", stepId "s" and key "k" give "tcm_5+p+s+k".
     */
    public static String createLocationForBinary(String executionId, String pipelineId, String stepId, String key) {
        //TODO do we really need the replace?
        executionId = executionId.replace("tcm:","tcm_");
        return executionId + "+" + pipelineId + "+" + stepId + "+" + key;
    }

}
