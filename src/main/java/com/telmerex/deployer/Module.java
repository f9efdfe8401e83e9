package com.telmerex.deployer;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.tcdl.transformer.TCDLProcessor;
import com.telmerex.tcdl.transformer.TCDLProcessorProvider;
import com.telmerex.transport.transportpackage.TransportPackage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all modules.  Modules define the various discrete actions that comprise the
 * deployment and undeployment pipeline.  By default, each module defines a "Transform-And-Store"
 * action, where "Transform" is an optional discrete action that is performed prior to
 * Storage.
 * <p>
 * This base class defines a standard configure() that will setup default behavior for the
 * "Transform" action; it is called from the constructors.
 *
 */
public abstract class Module implements Configurable {
    private static final Logger LOG = LoggerFactory.getLogger(Module.class);
    
    private final Configuration config;
    private static final String CONFIG_TRANSFORMER = "Transformer";

    /**
     * (Optional) Transform Processor used for transforming.
     */
    protected TCDLProcessor transformProcessor = null;
    
    /**
     * Module Constructor
     * @param configuration
     * @throws ConfigurationException
     */
    public Module(Configuration configuration) throws ConfigurationException {
        // Assigned before configure() runs, so an overriding configure can already read
        // getConfiguration().
        this.config = configuration;
        // configure() is called from the constructor, so a subclass override runs before that
        // subclass's own field initializers and constructor body.
        configure(configuration);
    }
    
    /**
     * Configure the (Optional) Transform Processor from the "Class" attribute of the
     * Transformer child.  When no class is configured, the Transform Processor stays null.
     */
    public void configure(Configuration configuration) throws ConfigurationException {
        Configuration transformConfig = configuration.getChild(CONFIG_TRANSFORMER);
        try {
            String className = transformConfig.getAttribute("Class");
            // Blank or whitespace-only names count as not configured. On a repeated configure()
            // call the previously set processor is then kept.
            if (!StringUtils.isBlank(className)) {
                transformProcessor = TCDLProcessorProvider.forClassName(className);
            } else {
                LOG.info("Module {}: Transform Processor class is not configured. Files will not be transformed before deployment.", this.getClass().getName());
            }
        } catch (ConfigurationException e) {
            // Only rethrow when a class attribute is present but could not be used.
            if (transformConfig.hasAttribute("Class")) {
                // An exception with no Class attribute present is swallowed and the module runs
                // without transformation. One raised for a present Class value aborts
                // construction.
                throw e;
            }
        }
    }
    
    /**
     * For subclass initialization
     * @return the module configuration
     */
    public Configuration getConfiguration() {
        return this.config;
    }

    /**
     * Process the given transport package.
     *
     * @param transportPackage
     * @throws ProcessingException
     */
    public abstract void process(TransportPackage transportPackage) throws ProcessingException;

    /**
     * Deprecated constructor; the processor is not used.
     * 
     * @param aConfiguration
     * @param aProcessor
     * @throws ConfigurationException
     */
    @Deprecated
    public Module(Configuration aConfiguration, Processor aProcessor) throws ConfigurationException {
        this.config = aConfiguration;
        // The processor is ignored. This constructor exists so modules declaring a (Configuration,
        // Processor) constructor can chain to it; ModuleFactory falls back to that signature.
        configure(aConfiguration);
    }
}
