/*
 * Spring component that reads the legacy pipeline configuration at startup and creates adapter
 * steps for steps whose Factory attribute names this class. init walks every pipeline under
 * "Pipelines". For each matching step it stores the configuration by Id, configures the shared
 * ModuleFactory with it, and keeps one Processor per pipeline, built from the pipeline's Action.
 * create waits on a latch that opens after this pass, then builds an adapter for the requested
 * step id and passes it the stored configuration and the pipeline's processor. The three maps are
 * read and written under the instance lock in registerLegacyPipelineConfiguration and create.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepFactory;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Step;
import com.jaldeza.delivery.deployer.configuration.DeployerConfigurationLoader;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.ModuleFactory;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.TransactionStorageInitializer;
import com.telmerex.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Factory can initialize {@link TelmerexDeployerStepAdapter}
 */
@Component
public class TelmerexExecutableStepFactory implements ExecutableStepFactory {

    private static final Logger LOG = LoggerFactory.getLogger(TelmerexExecutableStepFactory.class);

    /**
     * Element and attribute names looked up in the legacy configuration tree.
     */
    private static final String PIPELINES_ELEMENT = "Pipelines";

    private static final String STEPS_ELEMENT = "Steps";

    private static final String ID = "Id";

    private static final String FACTORY = "Factory";

    private static final String ACTION = "Action";

    private static final int INITIALIZE_RETRY = 60;

    // Retry timeout in milliseconds
    private static final int INITIALIZE_RETRY_TIMEOUT = 500;

    @Autowired
    private TransactionStorageInitializer transactionStorageInitializer;

    @Autowired
    private StorageSelector storageSelector;

    @Autowired
    private DeployerConfigurationLoader configurationLoader;

    /**
     * Step id to step configuration element; a later step with the same id overwrites the earlier
     * one.
     */
    private Map<String, com.telmerex.configuration.Configuration> legacyStepConfigurationMap = new HashMap<>();

    /**
     * Pipeline id to its Processor; putIfAbsent keeps the first Processor created for a pipeline.
     */
    private Map<String, Processor> legacyProcessorMap = new HashMap<>();

    /**
     * Step id to pipeline id; the first pipeline that declares a step id keeps it.
     */
    private Map<String, String> legacyStepPipelineMap = new HashMap<>();

    /**
     * Count of one: released when the first configuration pass finishes, and create blocks on it.
     */
    private CountDownLatch initialized = new CountDownLatch(1);

    /**
     * Runs once after the autowired fields are injected.
     */
    @PostConstruct
    public void init() {
        com.telmerex.configuration.Configuration legacyConfiguration = configurationLoader.getLegacyConfiguration();
        processPipelineConfiguration(legacyConfiguration);
        LOG.info("Legacy configuration initialized.");
    }

    private void processPipelineConfiguration(com.telmerex.configuration.Configuration configuration) {
        configuration
                .getChild(PIPELINES_ELEMENT)
                .getChildren()
                .forEach(this::registerLegacyPipelineConfiguration);
        // Counted down only after every pipeline has been registered; later reloads count it down
        // again, which has no effect once it is zero.
        initialized.countDown();
    }

    /**
     * Skips DOM text and comment nodes among the pipeline children. A missing pipeline Id or
     * Action becomes null and is logged as a warning; only steps with a matching Factory and a
     * non-null Id are processed.
     */
    public synchronized void registerLegacyPipelineConfiguration(com.telmerex.configuration.Configuration telmerexProcessPipeLine) {
        if (!"#text".equals(telmerexProcessPipeLine.getName()) && !"#comment".equals(telmerexProcessPipeLine.getName())) {
            LOG.debug("Creating Legacy configuration for Steps of pipeline {}", telmerexProcessPipeLine);
            String pipelineId = getConfigurationId(telmerexProcessPipeLine);
            String action = getConfigurationAttribute(telmerexProcessPipeLine, ACTION, true);
            // getClass() gives the runtime class, so the Factory attribute must equal that class's
            // canonical name exactly.
            String className = this.getClass().getCanonicalName();
            telmerexProcessPipeLine.getChild(STEPS_ELEMENT).getChildren()
                    .stream()
                    .filter(e -> className.equals(getConfigurationFactory(e)))
                    .filter(e -> Objects.nonNull(getConfigurationId(e)))
                    .forEach(e -> processLegacyStepConfiguration(e, pipelineId, action));
        }
    }

    /**
     * The configuration is stored before the ModuleFactory is configured, so a ModuleFactory
     * failure is only logged and the step can still be created. Without a pipeline id or action
     * the step gets no pipeline mapping, and create passes a null processor.
     */
    private void processLegacyStepConfiguration(com.telmerex.configuration.Configuration stepConfiguration,
                                                String pipelineId,
                                                String action) {
        String id = getConfigurationId(stepConfiguration);
        legacyStepConfigurationMap.put(id, stepConfiguration);

        try {
            ModuleFactory.getInstance().configure(stepConfiguration);
        } catch (ConfigurationException ex) {
            LOG.error("Couldn't configure ModuleFactory. PipelineId: " + pipelineId, ex);
        }

        if (pipelineId == null || action == null) {
            return;
        }

        legacyStepPipelineMap.putIfAbsent(id, pipelineId);
        legacyProcessorMap.putIfAbsent(pipelineId, new Processor(action));
    }

    /**
     * Factory is read without a warning, because many steps carry no such attribute.
     */
    private String getConfigurationFactory(com.telmerex.configuration.Configuration configuration) {
        return getConfigurationAttribute(configuration, FACTORY, false);
    }

    private String getConfigurationId(com.telmerex.configuration.Configuration configuration) {
        return getConfigurationAttribute(configuration, ID, true);
    }

    /**
     * Turns the checked exception for a missing attribute into null; warnIfMissing decides whether
     * that is logged.
     */
    private String getConfigurationAttribute(com.telmerex.configuration.Configuration configuration,
                                             String attribute,
                                             boolean warnIfMissing) {
        try {
            return configuration.getAttribute(attribute);
        } catch (ConfigurationException ex) {
            if (warnIfMissing) {
                LOG.warn("Couldn't fetch attribute '" + attribute + "' for configuration: " + configuration, ex);
            }
            return null;
        }
    }

    @Override
    public Optional<ExecutableStep> create(Step step) throws com.jaldeza.delivery.configuration.ConfigurationException {
        Objects.requireNonNull(step);

        // Upper bound of 30000 ms on the wait for the first configuration pass.
        final int maxTimeout = 30000;
        // wait until the pipeline configuration has been loaded
        LOG.info("Waiting {} ms for being initialized.", INITIALIZE_RETRY_TIMEOUT);
        try {
            // The result of await is not checked: after a timeout the lookup still runs and throws
            // if the step is not registered yet.
            initialized.await(maxTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before reporting shutdown, so callers up the stack can
            // still see it.
            Thread.currentThread().interrupt();
            throw new com.jaldeza.delivery.configuration.ConfigurationException("Shutdown requested", ex);
        }

        // The lookup and a possible reload in processConfiguration run under the same lock as
        // registration, so they cannot interleave with it.
        synchronized (this) {
        if (!legacyStepConfigurationMap.containsKey(step.getId())) {
            throw new com.jaldeza.delivery.configuration.ConfigurationException("Could not find legacy configuration for step " + step.getId());
        }

        // A new adapter is built on every call, with the binary storage chosen by the selector at
        // this moment.
        TelmerexDeployerStepAdapter adapter = new TelmerexDeployerStepAdapter(transactionStorageInitializer, storageSelector.getBinaryStorage());
        String stepId = step.getId();
        String pipelineId = legacyStepPipelineMap.get(stepId);
        // Steps without a pipeline mapping get a null processor, so their module is never
        // registered.
        Processor processor = pipelineId != null ? legacyProcessorMap.get(pipelineId) : null;
        processConfiguration(adapter, stepId, processor);

        LOG.info("Initialized executable step {} using {} factory", step.getId(), getClass().getSimpleName());

        return Optional.of(adapter);
        }
    }

    /**
     * Reads Module/Class from the stored step configuration. If it is missing or empty, all
     * pipelines are reloaded from the loader, which also reconfigures the ModuleFactory for each
     * step. The adapter then gets the entry from the possibly new map; if the id is absent there,
     * the adapter's requireNonNull throws NullPointerException.
     */
    private void processConfiguration(final TelmerexDeployerStepAdapter adapter,
                                      final String stepId,
                                      final Processor processor) throws com.jaldeza.delivery.configuration.ConfigurationException{
        String classProperty = null;
        try {
            classProperty = legacyStepConfigurationMap
                        .get(stepId)
                        .getChild("Module")
                        .getAttribute("Class");
        } catch (ConfigurationException ex) {
               LOG.error("It was unable to find class property. Skipping for step " + stepId, ex);
        }

        if (StringUtils.isEmpty(classProperty)) {
            LOG.debug("'Class' property is not found for module. Reloading the configuration for step: " + stepId);
            // Only the step configuration map is replaced; the pipeline and processor maps keep
            // their first entries because they are filled with putIfAbsent.
            this.legacyStepConfigurationMap = new HashMap<>();
            processPipelineConfiguration(configurationLoader.getLegacyConfiguration());
        }
        adapter.configure(legacyStepConfigurationMap.get(stepId), processor);
    }

}
