/*
 * Turns an ExecutionState into a legacy-format state.xml string. buildStateXml opens an indenting
 * StAX writer over a StringWriter. It writes a deployerTransaction root that carries
 * execution-level attributes from StateXMLStatusRenderer, then a stateFile path, then four step
 * elements in fixed order: PrepareStep, ProcessingStep, PreFinalizeStep and FinalizeStep. Each
 * step comes from buildStep, which hands status attributes and failure notifications to the other
 * renderers and adds one path child. The private builders all write into the writer field that the
 * current buildStateXml call created, and init must have set the binary storage before any call.
 */
package com.jaldeza.delivery.deployer.legacy.rendering;

import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;
import com.jaldeza.delivery.deployer.api.state.exception.StateXMLRenderingException;
import com.sun.xml.txw2.output.IndentingXMLStreamWriter;
import com.telmerex.util.ProcessorIdUtil;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.PostConstruct;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Renders an execution state as a state.xml document in the legacy deployer format.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class LegacyStateXMLRenderer {
    private static final Logger LOG = LoggerFactory.getLogger(LegacyStateXMLRenderer.class);

    /**
     * Full XML declaration that replaces the writer's short declaration once rendering is done.
     */
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
    /**
     * Four spaces per nesting level in the generated XML.
     */
    private static final String INDENT_STEP = "    ";

    @Autowired
    private StorageSelector storageSelector;
    @Autowired
    private StateXMLNotificationRenderer notificationRenderer;
    @Autowired
    private StateXMLStatusRenderer statusRenderer;
    @Autowired
    private StateXMLHelper helper;

    /**
     * Set once in init; its base path prefixes both the stateFile and the TransactionLog paths.
     */
    private BinaryStorage storage;
    /**
     * Replaced at the start of every buildStateXml call and closed at its end, so two calls
     * running at once on one instance would write into the same field.
     */
    private IndentingXMLStreamWriter writer;

    @PostConstruct
    public void init() throws ConfigurationException {
        // A null storage throws ConfigurationException here, so the bean fails during creation.
        storage = storageSelector.getBinaryStorage();

        if (storage == null) {
            throw new ConfigurationException("Can not init LegacyStateXMLRenderer: binary storage is not configured.");
        }
    }

    /**
     * Returns the complete document as one string. A null state throws NullPointerException before
     * anything is written. XMLStreamException and ConfigurationException are wrapped in
     * StateXMLRenderingException, and a StateXMLRenderingException from the renderers passes
     * through unchanged.
     */
    public String buildStateXml(ExecutionState executionState) throws StateXMLRenderingException {
        Objects.requireNonNull(executionState, "Execution State should be not null");

        LOG.debug("State XML Renderer is starting to generate legacy state.xml");

        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        StringWriter stringWriter = new StringWriter();

        try {
            writer = new IndentingXMLStreamWriter(factory.createXMLStreamWriter(stringWriter));
            writer.setIndentStep(INDENT_STEP);
            // Writes the short declaration that is swapped for XML_HEADER after the document is
            // finished.
            writer.writeStartDocument();

            LOG.debug("Building execution with id: {}", executionState.getExecutionId());
            writer.writeStartElement("deployerTransaction");
            // StAX requires every attribute of an element before its first child, so the status
            // and currentStep attributes must come before stateFile is written.
            writer.writeAttribute("processorId", ProcessorIdUtil.getProcessorId());

            writer.writeAttribute("transactionId", executionState.getExecutionId());
            // Adds started, startTime, failed, completed and, on success, endTime to the root from
            // the overall execution status.
            statusRenderer.resolveExecutionStatus(writer, executionState);
            writer.writeAttribute("currentStep", determineCurrentStep(executionState));

            // stateFile is always the root's first child element.
            buildStateFileLocation(executionState);

            // The lookup returns null for a missing pipeline, and buildStep then renders that step
            // with not-started attributes.
            Function<String, PipelineState> findPipelineStateFunc = helper.getPipelineStateFunction(executionState);
            buildStep(executionState, findPipelineStateFunc.apply("Telmerex-Bootstrap"),
                    "Telmerex-Bootstrap", "PrepareStep");

            // Deploy wins when both pipelines exist. If both are absent, the step is built from
            // null under the Undeploy name.
            PipelineState processDeployState = findPipelineStateFunc.apply("Telmerex-Process-Deploy");
            if (processDeployState != null) {
                buildStep(executionState, processDeployState,
                        "Telmerex-Process-Deploy", "ProcessingStep");
            } else {
                buildStep(executionState, findPipelineStateFunc.apply("Telmerex-Process-Undeploy"),
                        "Telmerex-Process-Undeploy", "ProcessingStep");
            }

            buildStep(executionState, findPipelineStateFunc.apply("Telmerex-PreCommit-TX"),
                    "Telmerex-PreCommit-TX", "PreFinalizeStep");
            buildStep(executionState, findPipelineStateFunc.apply("Telmerex-Commit-TX"),
                    "Telmerex-Commit-TX", "FinalizeStep");

            //Finish Execution element
            writer.writeEndElement();
            writer.writeEndDocument();
            // Flushing makes sure the StringWriter holds the whole document before toString reads
            // it.
            writer.flush();
            writer.close();

            // Replace the writer's default header with the full one
            String stateXML = stringWriter.toString().replace("<?xml version=\"1.0\" ?>", XML_HEADER);

            LOG.debug("Generated State XML for execution id {} is: \n{}", executionState.getExecutionId(), stateXML);
            return stateXML;
        } catch (XMLStreamException | ConfigurationException e) {
            // Only the two checked types are caught here. Runtime exceptions such as a missing
            // message in a notification propagate as they are.
            throw new StateXMLRenderingException("Unable to build state xml", e);
        }
    }

    /**
     * Gives "true" only when bootstrap is SUCCESS and the processing pipeline (deploy, else
     * undeploy) is NOT_STARTED or absent. For example, bootstrap SUCCESS with deploy IN_PROGRESS
     * gives "false", and a missing bootstrap counts as NOT_STARTED, so it also gives "false".
     */
    private String waitForCommitValue(ExecutionState execution) {
        Function<String, PipelineState> findPipelineStateFunc = helper.getPipelineStateFunction(execution);
        if (helper.getStatus(findPipelineStateFunc.apply("Telmerex-Bootstrap")).equals(Status.SUCCESS)) {
            PipelineState processState = helper.getProcessingPipelineState(findPipelineStateFunc);
            return helper.getStatus(processState).equals(Status.NOT_STARTED) ? "true" : "false";
        }

        return "false";
    }

    /**
     * Returns the id of the first NOT_STARTED pipeline in the order getPipelineStates lists them,
     * not the order of pipelineIds; the fallback is a step element name instead. Example:
     * bootstrap SUCCESS and Telmerex-Process-Deploy NOT_STARTED gives "Telmerex-Process-Deploy".
     * Absent pipelines are never chosen.
     */
    private String determineCurrentStep(ExecutionState executionState) {
        List<String> pipelineIds = Arrays.asList("Telmerex-Bootstrap", "Telmerex-Process-Deploy",
                "Telmerex-Process-Undeploy", "Telmerex-PreCommit-TX", "Telmerex-Commit-TX");

        Optional<PipelineState> pipeline = executionState.getPipelineStates().stream()
                .filter(pipelineState -> pipelineIds.contains(pipelineState.getPipelineId()))
                .filter(pipelineState -> pipelineState.getStatus().equals(Status.NOT_STARTED))
                .findFirst();

        //the first pipeline state with NOT_STARTED status is the current step
        //otherwise we should consider that all pipelines were handled and use FinalizeStep as currentStep
        if (!pipeline.isPresent()) {
            LOG.debug("CurrentStep was not determined. Assuming everything has been processed.");
            return "FinalizeStep";
        }

        String pipelineId = pipeline.get().getPipelineId();
        LOG.debug("Current Step is {}", pipelineId);
        return pipelineId;
    }

    /**
     * Writes one complete step element: start tag, id and status attributes, one path child, an
     * optional Notification, then the end tag. pipelineState may be null.
     */
    private void buildStep(ExecutionState executionState,
                           PipelineState pipelineState,
                           String pipelineName,
                           String stateStepElementName)
            throws StateXMLRenderingException, XMLStreamException, ConfigurationException {
        LOG.debug("Processing {} to build {} state element ", pipelineName, stateStepElementName);
        // A null state is only logged. The renderers treat it as NOT_STARTED through
        // StateXMLHelper.getStatus.
        if (pipelineState == null) {
            LOG.debug("{} pipeline was not found, will use default values", pipelineName);
        }

        writer.writeStartElement(stateStepElementName);

        // ProcessingStep gets the fixed id "Processing", a waitForCommit attribute and a
        // TransactionLog child. Every other step uses its element name as id and gets an
        // UnzipLocation child.
        if ("ProcessingStep".equals(stateStepElementName)) {
            writer.writeAttribute("waitForCommit", waitForCommitValue(executionState));
            writer.writeAttribute("id", "Processing");
            statusRenderer.renderStatusAttributes(writer, executionState, pipelineState, stateStepElementName);
            buildTransactionLog(executionState);
        } else {
            writer.writeAttribute("id", stateStepElementName);
            statusRenderer.renderStatusAttributes(writer, executionState, pipelineState, stateStepElementName);
            buildUnzipLocation(executionState);
        }

        // The notification goes after the path child, so it is the last child of the step.
        notificationRenderer.buildNotificationOnFailure(writer, executionState, pipelineState, stateStepElementName);
        //Finish step State element
        writer.writeEndElement();
    }

    // ------------------- helper methods for specific nested state elements ----------------------

    private void buildUnzipLocation(ExecutionState execution) throws XMLStreamException, StateXMLRenderingException {
        LOG.trace("Building UnzipLocation state element");

        // Every non-processing step reports the bootstrap pipeline's unzip location, not its own
        // pipeline's.
        PipelineState pipeline = helper.getPipelineStateFunction(execution).apply("Telmerex-Bootstrap");

        String unzipLocation = getUnzipLocation(pipeline);

        LOG.trace("{} :{}", "UnzipLocation", unzipLocation);

        writer.writeStartElement("UnzipLocation");
        writer.writeCharacters(unzipLocation);
        writer.writeEndElement();
    }

    private String getUnzipLocation(PipelineState pipeline) {
        // Gives "NotAvailable" when the pipeline is absent or no step carries the key. The cast
        // expects a String value, and any other type throws ClassCastException.
        return (String) getStepDataValueFromPipeline(pipeline, "UnzipLocation")
                .orElseGet(() -> "NotAvailable");
    }

    private Optional<Object> getStepDataValueFromPipeline(PipelineState pipeline, String key) {
        LOG.trace("Trying to extract step data property value with key: {}", key);
        if (pipeline == null) {
            return Optional.empty();
        }

        // Takes the first match in step order, then in data order within each step.
        return pipeline.getStepStates().stream()
                .flatMap(step -> step.getData().stream()
                        .filter(stepData -> stepData.getKey().equals(key)).map(StepData::getValue))
                .findFirst();
    }

    private void buildTransactionLog(ExecutionState execution) throws XMLStreamException, ConfigurationException {
        LOG.trace("Building TransactionLog state element");

        StringBuilder sb = new StringBuilder();

        // No null check is needed here, because buildStateFileLocation has already run in the same
        // call and throws on a null base path.
        String binaryPath = storage.getBasePath();
        //<binary storage base path>/Transaction/<transactionId as file name>.translog
        sb.append(binaryPath).append(File.separator)
                .append("Transaction").append(File.separator)
                .append(execution.getExecutionId().replace(":", "_")).append(".translog");

        LOG.debug("TransactionLog path was successfully generated: {}", sb.toString());

        writer.writeStartElement("TransactionLog");
        writer.writeCharacters(sb.toString());
        writer.writeEndElement();
    }

    private void buildStateFileLocation(ExecutionState execution) throws ConfigurationException, XMLStreamException {
        //<binary storage base path>/<transactionId with ':' replaced by '_'>.state.xml
        LOG.debug("Building state file location according to the deployer configuration");

        StringBuilder sb = new StringBuilder();

        String path = storage.getBasePath();
        // A null base path aborts the whole render, wrapped by buildStateXml as
        // StateXMLRenderingException.
        if (path == null) {
            throw new ConfigurationException("BinaryStorage was not properly configured, path is null");
        }

        LOG.trace("Using following path: {} to emulate state.xml persistence", path);

        // For example, base "/data" and id "a:b" give "/data/a_b.state.xml".
        sb.append(path)
                .append(File.separator)
                .append(execution.getExecutionId().replace(":", "_")).append(".state.xml");

        writer.writeStartElement("stateFile");
        writer.writeCharacters(sb.toString());
        writer.writeEndElement();
    }
}
