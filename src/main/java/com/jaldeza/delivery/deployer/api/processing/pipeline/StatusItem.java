package com.jaldeza.delivery.deployer.api.processing.pipeline;

import java.time.ZonedDateTime;
import java.util.Optional;

/**
 * It contains information about given step processing status.
 */
public interface StatusItem {
    /**
     * Gets which status belongs for current execution.
     *
     * @return execution result whether success, failed, or inprogress etc.
     */
    Status getStatus();

    /**
     * Last message which is related to current status of the processing.
     *
     * @return Optional message
     */
    Optional<String> getMessage();

    /**
     * To get starting time information for given processing item.
     *
     * @return start time
     */
    Optional<ZonedDateTime> getStart();

    /**
     * To get ending time information for given processing item.
     *
     * @return end time
     */
    Optional<ZonedDateTime> getEnd();
}
