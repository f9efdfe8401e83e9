/*
 * Plain mutable holder behind the StatusItem getters: each setter stores its argument as given,
 * with no checks and no time stamping, so whoever changes the status sets the start and end too.
 */
package com.jaldeza.delivery.deployer.impl.model.state;

import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StatusItem;

import java.time.ZonedDateTime;
import java.util.Optional;

/**
 * Status, message and times shared by the execution, pipeline and step states.
 */
public abstract class StateItem implements StatusItem {

    /**
     * Has no default, so getStatus returns null until setStatus is called.
     */
    private Status status;
    /**
     * The message and both times start as empty Optionals; passing null to a setter would store
     * null instead.
     */
    private Optional<String> statusMessage = Optional.empty();
    private Optional<ZonedDateTime> start = Optional.empty();
    private Optional<ZonedDateTime> end = Optional.empty();

    @Override
    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public Optional<String> getMessage() {
        return statusMessage;
    }

    public void setStatusMessage(Optional<String> statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Override
    public Optional<ZonedDateTime> getStart() {
        return start;
    }

    public void setStart(Optional<ZonedDateTime> start) {
        this.start = start;
    }

    @Override
    public Optional<ZonedDateTime> getEnd() {
        return end;
    }

    public void setEnd(Optional<ZonedDateTime> end) {
        this.end = end;
    }
}
