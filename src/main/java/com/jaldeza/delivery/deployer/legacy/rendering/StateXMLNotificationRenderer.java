/*
 * Writes a Notification child marked FAILED inside a step element when that step must report a
 * failure, with text naming the phase and the pipeline's message. PrepareStep and ProcessingStep
 * report only their own failure. PreFinalizeStep reports its own failure when a Telmerex-Wait
 * pipeline exists, or a processing failure once it has started. FinalizeStep checks its own
 * failure, then a pre-commit failure without Wait, then any failure after commit ended. The phase
 * names live in a map filled by init.
 */
package com.jaldeza.delivery.deployer.legacy.rendering;

import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineState;
import com.sun.xml.txw2.output.IndentingXMLStreamWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.PostConstruct;
import javax.xml.stream.XMLStreamException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StateXMLNotificationRenderer {
    @Autowired
    private StateXMLHelper helper;

    /**
     * Step element name to phase text. PrepareStep and ProcessingStep share the same phase; an
     * unmapped name would show as "null" in the message.
     */
    private Map<String, String> stateStepToPhaseMap;

    @PostConstruct
    public void init() throws ConfigurationException {
        stateStepToPhaseMap = new HashMap<>();
        stateStepToPhaseMap.put("PrepareStep", "Deployment Processing Phase");
        stateStepToPhaseMap.put("ProcessingStep", "Deployment Processing Phase");
        stateStepToPhaseMap.put("PreFinalizeStep", "Deployment Prepare Commit Phase");
        stateStepToPhaseMap.put("FinalizeStep", "Deployment Commit Phase");
    }

    /**
     * Called by buildStep after the status attributes and path child are written.
     * currentPipelineState may be null, which counts as not failed and not started.
     */
    public void buildNotificationOnFailure(IndentingXMLStreamWriter writer,
                                           ExecutionState executionState,
                                           PipelineState currentPipelineState,
                                           String stateStepElementName) throws XMLStreamException {
        Function<String, PipelineState> findPipelineStateFunc = helper.getPipelineStateFunction(executionState);

        if ("PrepareStep".equals(stateStepElementName) || "ProcessingStep".equals(stateStepElementName)) {
            if (helper.isPipelineFailed(currentPipelineState)) {
                writeFailureNotification(writer, generateErrorMessage(stateStepElementName, currentPipelineState));
            }
        } else if ("PreFinalizeStep".equals(stateStepElementName)) {
            //write notification for this step in two cases:
            //1. if this step fails and it's scheduled or transactional deployment or
            //2. this step was started and processing is failed
            if (helper.isPipelineFailed(currentPipelineState) && helper.isScheduledOrTransactionalDeployment(findPipelineStateFunc)) {
                writeFailureNotification(writer, generateErrorMessage(stateStepElementName, currentPipelineState));
            } else if (helper.isPipelineStarted(currentPipelineState)) {
                PipelineState processingPipelineState = helper.getProcessingPipelineState(findPipelineStateFunc);

                if (helper.isPipelineFailed(processingPipelineState)) {
                    writeFailureNotification(writer, generateErrorMessage("ProcessingStep", processingPipelineState));
                }
            }

        } else if ("FinalizeStep".equals(stateStepElementName)) {
            // Each branch that writes returns, so the commit's own failure and a pre-commit
            // failure never both appear.
            if (helper.isPipelineFailed(currentPipelineState)) {
                writeFailureNotification(writer, generateErrorMessage(stateStepElementName, currentPipelineState));

                return;
            } else if (!helper.isScheduledOrTransactionalDeployment(findPipelineStateFunc)) {
                PipelineState preCommitPipeline = findPipelineStateFunc.apply("Telmerex-PreCommit-TX");
                if (helper.isPipelineFailed(preCommitPipeline)) {
                    writeFailureNotification(writer, generateErrorMessage("PreFinalizeStep", preCommitPipeline));

                    return;
                }
            }

            // Runs only when a commit pipeline exists. A failure that started after commit ended
            // is still labelled with the commit phase.
            if (currentPipelineState != null) {
                //look for a pipeline that failed after the commit pipeline ended
                Optional<PipelineState> postCommitPipelineStateFailure =
                        helper.findNextFailedPipelineStateAfter(executionState, currentPipelineState);

                if (postCommitPipelineStateFailure.isPresent()) {
                    writeFailureNotification(writer, generateErrorMessage(stateStepElementName, postCommitPipelineStateFailure.get()));
                }
            }
        }
    }

    private String generateErrorMessage(String stateStepName, PipelineState pipelineState) {
        // Requires a message on the pipeline: an empty Optional makes get() throw
        // NoSuchElementException. For example, a commit failure gives "Phase: Deployment Commit
        // Phase failed. " followed by the message.
        return "Phase: " + stateStepToPhaseMap.get(stateStepName) + " failed. " + pipelineState.getMessage().get();
    }

    private void writeFailureNotification(IndentingXMLStreamWriter writer, String errorMessage) throws XMLStreamException {
        writer.writeStartElement("Notification");
        // The status attribute has to be written before the text content, as StAX requires.
        writer.writeAttribute("status", "FAILED");
        writer.writeCharacters(errorMessage);
        writer.writeEndElement();
    }
}
