/*
 * Wraps a legacy deployer module as a pipeline step. The legacy overload of configure must run
 * before process. It builds the module from the step's "Module" element and registers it on the
 * pipeline's processor under its class name. process opens a TransactionLog for the execution and
 * publishes it on the current thread through LocalThreadTransaction, so the module can record into
 * it. It then runs the module over the unzipped transport package and returns the log as step data
 * for this step.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepDataKeyUtil;
import com.jaldeza.delivery.deployer.impl.model.step.BasicExecutableStepResult;
import com.jaldeza.delivery.deployer.steps.util.TelmerexStepUtil;
import com.telmerex.deployer.Module;
import com.telmerex.deployer.ModuleFactory;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.TransactionStorageInitializer;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.io.File;
import java.util.Collections;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts a legacy deployer module to an executable step.
 *
 * It assumes one module is configured; if configure is called several times, the module created
 * last will be processed.
 */
public class TelmerexDeployerStepAdapter implements ExecutableStep {

    private static final Logger LOG = LoggerFactory.getLogger(TelmerexDeployerStepAdapter.class);

    /**
     * Child element of the step configuration that describes the module to build.
     */
    private static final String PROPERTY_NAME_MODULE = "Module";

    /**
     * Attribute of the module element holding its class name; the name is also the key the module
     * is registered under on the processor.
     */
    private static final String CLASS_CONFIG = "Class";

    /**
     * Set by the legacy configure; it stays null until that call, so process depends on configure
     * having run first.
     */
    private Module module;

    private TransactionStorageInitializer storageInitializer;

    private BinaryStorage binaryStorage;

    /**
     * The initializer supplies the transaction log directory; the binary storage is handed to
     * every TransportPackage this adapter builds.
     */
    public TelmerexDeployerStepAdapter(final TransactionStorageInitializer storageInitializer,
                                      final BinaryStorage binaryStorage) {
        this.storageInitializer = storageInitializer;
        this.binaryStorage = binaryStorage;
    }

    /**
     * The pipeline-level configure does nothing; all setup arrives through the legacy overload
     * below, which the factory calls.
     */
    @Override
    public void configure(Configuration config) throws ConfigurationException {
        // NO-OP
    }

    public void configure(com.telmerex.configuration.Configuration legacyConfiguration, Processor processor)
            throws ConfigurationException {
        Objects.requireNonNull(legacyConfiguration);

        // Locks on the class rather than the instance, so module creation through the shared
        // ModuleFactory instance is serialized across all adapters.
        synchronized (TelmerexDeployerStepAdapter.class) {
            com.telmerex.configuration.Configuration moduleConfig = legacyConfiguration.getChild(PROPERTY_NAME_MODULE);
            LOG.debug("Creating a module based on configuration: " + moduleConfig);
            try {
                // The module is assigned before the class name is checked, so with an empty
                // "Class" attribute the module still exists but is never registered on the
                // processor.
                module = ModuleFactory.getInstance().createModuleOnPreference(moduleConfig, processor);

                String moduleClassName = moduleConfig.getAttribute(CLASS_CONFIG);
                if (moduleClassName == null || moduleClassName.isEmpty()) {
                    LOG.error("Could not create a module, classname for it is empty, configuration: " + moduleConfig);
                    return;
                }

                // A null processor is accepted; the module is then built but not added to any
                // processor.
                if (processor != null) {
                    processor.addModule(moduleClassName, module);
                }
            } catch (com.telmerex.configuration.ConfigurationException ex) {
                // Wraps the legacy checked exception in the pipeline's ConfigurationException.
                throw new ConfigurationException(ex);
            }
        }
    }

    @Override
    public ExecutableStepResult process(ProcessingContext context, StepDataProvider stepDataProvider)
            throws ProcessingException {
        Objects.requireNonNull(context, "Processing Context should be present.");
        Objects.requireNonNull(stepDataProvider, "StepDataProvider should be present.");

        String executionId = context.getExecutionId();
        // Optional.get throws NoSuchElementException when the context has no current step.
        String stepId = context.currentStep().get().getId();

        File transactionLogLocation = storageInitializer.getTransactionLogDirectory().toFile();

        try {
            LOG.debug("Creating new transaction log for execution id: {} and step id: {}, action: {}",
                    executionId, stepId, context.getAction());

            TransactionLog transactionLog = new TransactionLog(executionId, transactionLogLocation);
            transactionLog.setDeployerAction(context.getAction());
            // The log must be on the thread-local before the module runs, because the module
            // reaches it only through LocalThreadTransaction.
            LocalThreadTransaction.set(transactionLog);

            File location = TelmerexStepUtil.getPackageUnzipLocation(context, stepDataProvider);
            TransportPackage transportPackage = new TransportPackage(location, binaryStorage);

            module.process(transportPackage);

            // Reads the log back from the thread-local instead of reusing the local variable,
            // since the module may have put a different log there.
            transactionLog = LocalThreadTransaction.get();
            transactionLog.prepareForSerialization(transactionLogLocation);

            // Exactly one entry is returned, keyed by the step id, holding the log prepared for
            // serialization.
            return new BasicExecutableStepResult(
                    Collections.singletonMap(StepDataKeyUtil.createTransactionLocationKeyForStep(stepId), transactionLog));
        } catch (com.telmerex.deployer.ProcessingException ex) {
            // Passes on the message and cause of the legacy exception, not the legacy exception
            // itself.
            throw new ProcessingException(ex.getMessage(), ex.getCause());
        } finally {
            // Clears the slot on success and on failure, so later work on this thread does not see
            // this execution's log.
            LocalThreadTransaction.set(null);
        }
    }

    /**
     * Returns the module built by the most recent configure call, or null if configure never ran.
     */
    public Module getModule() {
        return module;
    }

}
