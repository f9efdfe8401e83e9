/*
 * Shared lookup and status helpers for the three state.xml renderers. They find pipelines by id
 * inside an ExecutionState and map a null item to NOT_STARTED so callers can pass missing
 * pipelines straight through. They also format start and end times and find a pipeline that failed
 * after another one ended.
 */
package com.jaldeza.delivery.deployer.legacy.rendering;

import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StatusItem;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StateXMLHelper {
    private static final Logger LOG = LoggerFactory.getLogger(StateXMLHelper.class);

    /**
     * ISO-style timestamp with milliseconds and an offset such as "+02:00"; the XXX letters print
     * "Z" for a zero offset.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    /**
     * The returned function streams the pipeline list again on every call and returns null when no
     * id matches. With duplicate ids, findAny may return any of them.
     */
    public Function<String, PipelineState> getPipelineStateFunction(ExecutionState executionState) {
        return pipelineId -> {
            Optional<PipelineState> pipelineState = executionState.getPipelineStates().stream()
                    .filter(pipeline -> pipeline.getPipelineId().equals(pipelineId)).findAny();

            if (pipelineState.isPresent()) {
                return pipelineState.get();
            }

            LOG.debug("Unable to find state of pipeline with id {} in session db.", pipelineId);
            return null;
        };
    }

    /**
     * Deploy is preferred; the result is null only when both deploy and undeploy are absent.
     */
    public PipelineState getProcessingPipelineState(Function<String, PipelineState> findPipelineStatePF) {
        PipelineState processDeploy = findPipelineStatePF.apply("Telmerex-Process-Deploy");
        if (processDeploy == null) {
            return findPipelineStatePF.apply("Telmerex-Process-Undeploy");
        }
        return processDeploy;
    }

    public Status getStatus(StatusItem item) {
        // This null-to-NOT_STARTED mapping is what lets every renderer pass absent pipelines
        // without checks.
        return item == null ? Status.NOT_STARTED : item.getStatus();
    }

    public boolean isPipelineFailed(PipelineState pipeline) {
        return Status.FAILED.equals(getStatus(pipeline));
    }

    public boolean isPipelineStarted(PipelineState pipeline) {
        return !Status.NOT_STARTED.equals(getStatus(pipeline));
    }

    public boolean isScheduledOrTransactionalDeployment(Function<String, PipelineState> findPipelineStatePF) {
        // Only presence matters; the Telmerex-Wait pipeline's own status is ignored.
        return findPipelineStatePF.apply("Telmerex-Wait") != null;
    }

    public String formatDate(StatusItem item, boolean isStartDate) {
        // item must be non-null. A missing date is replaced by the current time, so a missing end
        // renders as the moment of rendering.
        Optional<ZonedDateTime> zonedDateTime = isStartDate ? item.getStart() : item.getEnd();

        if (!zonedDateTime.isPresent()) {
            LOG.warn("Date value is missing, unable to format the date. Setting current date");
            zonedDateTime = Optional.of(ZonedDateTime.now());
        }

        return zonedDateTime.get().format(DateTimeFormatter.ofPattern(DATE_FORMAT_PATTERN));
    }

    /**
     * Empty when the previous pipeline has no end. Otherwise returns the first pipeline, in list
     * order, that is FAILED and started strictly after that end. For example, pre-commit ends at
     * T1 and commit starts at T2 > T1 and fails, which gives commit.
     */
    public Optional<PipelineState> findNextFailedPipelineStateAfter(ExecutionState executionState, PipelineState previousPipelineState) {
        Optional<ZonedDateTime> endDateOpt = previousPipelineState.getEnd();

        return endDateOpt.flatMap(endDate ->
                executionState.getPipelineStates().stream()
                        .filter(pipelineState -> pipelineState.getStart().isPresent() &&
                                isAfter(pipelineState, endDate) &&
                                Status.FAILED.equals(pipelineState.getStatus()))
                        .findFirst());
    }

    public boolean isAfter(PipelineState pipelineState, ZonedDateTime endDate) {
        // Calls get() on the start, so callers must check that it is present first, as
        // findNextFailedPipelineStateAfter does. Instants are compared, so differing zones do not
        // matter.
        return pipelineState.getStart().get().toInstant().isAfter(endDate.toInstant());
    }
}
