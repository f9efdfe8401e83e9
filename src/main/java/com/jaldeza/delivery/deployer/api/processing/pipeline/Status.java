package com.jaldeza.delivery.deployer.api.processing.pipeline;

/**
 * Status of processing a command.
 */
public enum Status {
    /**
     * The declaration order fixes the ordinal values. Reordering changes any ordinal-based
     * comparison or stored value.
     */
    NOT_STARTED,
    IN_PROGRESS,
    PAUSED,
    SUCCESS,
    FAILED
}
