/*
 * Writes the started, startTime, failed, endTime and completed attributes onto the root element
 * and onto each step element. resolveStatus maps one status item to those attributes. The other
 * methods choose which item to map: the execution or the commit pipeline for the root, the step's
 * own pipeline for the first three steps, and a failure-aware choice for FinalizeStep. Every
 * method writes attributes only, so it must run right after the element's start tag and before any
 * child.
 */
package com.jaldeza.delivery.deployer.legacy.rendering;

import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StatusItem;
import com.jaldeza.delivery.deployer.api.state.exception.StateXMLRenderingException;
import com.sun.xml.txw2.output.IndentingXMLStreamWriter;

import java.util.Optional;
import java.util.function.Function;

import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StateXMLStatusRenderer {
    private static final Logger LOG = LoggerFactory.getLogger(StateXMLStatusRenderer.class);

    @Autowired
    private StateXMLHelper helper;

    /**
     * On overall SUCCESS, endTime and completed="true" appear only when a Telmerex-Commit-TX
     * pipeline with SUCCESS exists. Without one, the root shows started but not completed and has
     * no endTime. Any other overall status goes through resolveStatus.
     */
    public void resolveExecutionStatus(IndentingXMLStreamWriter writer,
                                       ExecutionState executionState) throws XMLStreamException, StateXMLRenderingException {

        if (helper.getStatus(executionState).equals(Status.SUCCESS)) {
            Optional<PipelineState> succeededCommitPipeline = executionState.getPipelineStates().stream()
                    .filter(pipelineState -> "Telmerex-Commit-TX".equals(pipelineState.getPipelineId()))
                    .filter(pipelineState -> pipelineState.getStatus().equals(Status.SUCCESS)).findFirst();

            if (succeededCommitPipeline.isPresent()) {
                writer.writeAttribute("started", "true");
                writer.writeAttribute("startTime", helper.formatDate(executionState, true));

                writer.writeAttribute("failed", "false");
                writer.writeAttribute("endTime", helper.formatDate(executionState, false));

                writer.writeAttribute("completed", "true");
            } else {
                LOG.debug("Overall execution was SUCCESS but will not set all success attributes since commit pipeline is not executed");
                writer.writeAttribute("started", "true");
                writer.writeAttribute("startTime", helper.formatDate(executionState, true));

                writer.writeAttribute("failed", "false");

                writer.writeAttribute("completed", "false");
            }
        } else {
            resolveStatus(writer, executionState);
        }
    }

    /**
     * Render step status attributes based on pipeline status in {@link ExecutionState}.
     * For the FinalizeStep the status is chosen as follows:
     * <ul>
     *     <li>If the pre-commit pipeline failed, the commit pipeline was not started and it is not a scheduled
     *     or transactional deployment, then the pre-commit pipeline state is used</li>
     *     <li>If a pipeline failed after the pre-commit pipeline ended, then that pipeline state is used</li>
     *     <li>Otherwise the commit pipeline state is used, or the overall execution state if the commit
     *     succeeded but the execution neither succeeded nor failed</li>
     * </ul>
     */
    public void renderStatusAttributes(IndentingXMLStreamWriter writer,
                                       ExecutionState executionState,
                                       PipelineState currentPipelineState,
                                       String stateStepElementName) throws XMLStreamException, StateXMLRenderingException {
        // The first three steps map their own pipeline directly, and a null pipeline yields the
        // not-started attributes. Unrecognised step names write nothing.
        if ("PrepareStep".equals(stateStepElementName) ||
                "ProcessingStep".equals(stateStepElementName) ||
                "PreFinalizeStep".equals(stateStepElementName)) {
            resolveStatus(writer, currentPipelineState);
        } else if ("FinalizeStep".equals(stateStepElementName)) {
            // For example, pre-commit FAILED, commit absent and no Telmerex-Wait gives
            // failed="true" with the pre-commit's timestamps.
            Optional<PipelineState> preCommitOrPostTransactionFailure = getPreCommitOrPostTransactionFailure(executionState, currentPipelineState);

            if (preCommitOrPostTransactionFailure.isPresent()) {
                LOG.debug("Pipeline with id: {} has been failed. Setting failed status to FinalizeStep", preCommitOrPostTransactionFailure.get().getPipelineId());
                resolveStatus(writer, preCommitOrPostTransactionFailure.get());
            } else {
                resolveStatus(writer, inspectCommitPipelineStatusAgain(executionState, currentPipelineState));
            }
        }
    }

    /**
     * This method is used to address the difference between legacy deployer statuses
     * and status ones in the {@link ExecutionState}. Legacy Deployer uses Overall execution status
     * to render the final step.
     */
    private StatusItem inspectCommitPipelineStatusAgain(ExecutionState executionState, PipelineState commitPipeline) {
        if (Status.SUCCESS.equals(helper.getStatus(commitPipeline))) {
            if (!Status.FAILED.equals(helper.getStatus(executionState))) {
                if (!Status.SUCCESS.equals(helper.getStatus(executionState))) {
                    LOG.info("Commit step was success but the overall execution is {}. Will use the execution status for {}",
                            helper.getStatus(executionState), "FinalizeStep");
                    return executionState;
                }
            }
        }

        return commitPipeline;
    }

    /**
     * Empty when no pre-commit pipeline exists. Otherwise returns pre-commit itself, or the first
     * pipeline that failed after pre-commit ended, which can be the commit pipeline.
     */
    private Optional<PipelineState> getPreCommitOrPostTransactionFailure(ExecutionState executionState, PipelineState currentPipelineState) {
        Function<String, PipelineState> findPipelineStateFunc = helper.getPipelineStateFunction(executionState);

        PipelineState preCommitPipelineState = findPipelineStateFunc.apply("Telmerex-PreCommit-TX");

        if (preCommitPipelineState == null) {
            return Optional.empty();
        }

        // The pre-commit status is used only while the commit pipeline is absent or NOT_STARTED
        // and no Telmerex-Wait pipeline exists.
        boolean usePreFinalizeStatus = helper.isPipelineFailed(preCommitPipelineState) &&
                !helper.isPipelineStarted(currentPipelineState) &&
                !helper.isScheduledOrTransactionalDeployment(findPipelineStateFunc);

        if (usePreFinalizeStatus) {
            return Optional.of(preCommitPipelineState);
        } else {
            return helper.findNextFailedPipelineStateAfter(executionState, preCommitPipelineState);
        }
    }

    /**
     * Only SUCCESS and FAILED write endTime; IN_PROGRESS writes only a startTime; PAUSED and
     * NOT_STARTED write no times. A null item is treated as NOT_STARTED.
     */
    private void resolveStatus(IndentingXMLStreamWriter writer, StatusItem item) throws XMLStreamException, StateXMLRenderingException {
        switch (helper.getStatus(item)) {
            case SUCCESS:
                // item is non-null here, because a null item maps to NOT_STARTED and never reaches
                // this case.
                LOG.debug("Filling the data with item status:  {}", item.getStatus().name());
                writer.writeAttribute("started", "true");
                writer.writeAttribute("startTime", helper.formatDate(item, true));
                writer.writeAttribute("failed", "false");
                writer.writeAttribute("endTime", helper.formatDate(item, false));
                writer.writeAttribute("completed", "true");
                break;
            case FAILED:
                writer.writeAttribute("started", "true");
                writer.writeAttribute("startTime", helper.formatDate(item, true));
                writer.writeAttribute("failed", "true");
                writer.writeAttribute("endTime", helper.formatDate(item, false));
                writer.writeAttribute("completed", "false");
                break;
            case IN_PROGRESS:
                writer.writeAttribute("started", "true");
                writer.writeAttribute("startTime", helper.formatDate(item, true));
                writer.writeAttribute("failed", "false");
                writer.writeAttribute("completed", "false");
                break;
            case PAUSED:
            case NOT_STARTED:
                writer.writeAttribute("started", "false");
                writer.writeAttribute("failed", "false");
                writer.writeAttribute("completed", "false");
                break;
            // Reached by any Status value not listed above, which aborts the whole render.
            default:
                throw new StateXMLRenderingException("Unable to resolve item status");
        }
    }
}
