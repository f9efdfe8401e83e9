package com.telmerex.deployer;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to create modules of various types
 *
 */
public class ModuleFactory implements Configurable {
    private static final Logger LOG = LoggerFactory.getLogger(ModuleFactory.class);
    /**
     * Eager singleton, so all processors share the blueprints. configure() must run before modules
     * that give only a Type can be created.
     */
    private static ModuleFactory instance = new ModuleFactory();
    private Map<String, Configuration> blueprints = new HashMap<String, Configuration>();
    private static final String TYPE_CONFIG = "Type";
    private static final String CLASS_CONFIG = "Class";
    private static final String MODULE_CONFIG = "Module";

    /**
     * Disallow Construction
     */
    private ModuleFactory() {}

    /**
     * Get static ModuleFactory instance.
     */
    public static ModuleFactory getInstance() {
        return instance;
        
    }
    
    /**
     * Configure the module blueprints.  Each "Module" child of the given configuration is
     * registered under its "Type" attribute, so that module configurations which only give a
     * type can be resolved to the class configured for that type.
     */
    public void configure(Configuration config) throws ConfigurationException {
        // Index the module configurations by their type
        for (Configuration moduleConfig : config.getChildrenByName(MODULE_CONFIG)) {
            // A later Module with the same Type replaces the earlier one. Entries accumulate
            // across configure calls and are never removed.
            blueprints.put(moduleConfig.getAttribute(TYPE_CONFIG), moduleConfig);
        }
    }

    /**
     * Create a Module from the given configuration, utilizing a reference to its parent processor if possible.
     *
     * Hides <code>NoSuchMethodException</code> which is created whenever someone implements a custom Module
     * without the matching constructor. If a constructor taking only <code>Configuration</code> is not found,
     * then an attempt is made to find a constructor taking both a <code>Configuration</code> and <code>Processor</code>.
     *
     * @param config the <code>Module</code> configuration.
     * @param processor the parent <code>Processor</code> to be associated to the <code>Module</code> when instantiated.
     * @return a new <code>Module</code> instance.
     * @throws ConfigurationException
     */
    public Module createModuleOnPreference(Configuration config, Processor processor) throws ConfigurationException {
        Module module = null;
        try {
            module = createModule(config);
        } catch (ConfigurationException e) {
            // The missing constructor is expected exactly two causes down: ConfigurationException,
            // then TelmerexReflectionException, then NoSuchMethodException. At any other depth it
            // is not recognised and the error is rethrown.
            Throwable cause = (e.getCause() != null ? e.getCause().getCause() : null);
            // Exact class comparison, so a subclass of NoSuchMethodException does not trigger the
            // fallback.
            if (cause != null && cause.getClass().equals(NoSuchMethodException.class)) {
                LOG.info("Couldn't invoke single parameter constructor on module. Trying next one.");
                // A failure here propagates without the error log below.
                module = createModule(config, processor);
            } else {
                LOG.error("Unable to create " + config, e);
                throw e;
            }
        }
        return module;
    }

    /**
     * Create a Module from the given configuration.
     * @param config
     * @return New Module instance created from configuration
     * @throws ConfigurationException
     */
    public Module createModule(Configuration config) throws ConfigurationException {
        String className = determineClassConfig(config);
        try {
                if(className == null){
                    // Thrown outside the reflection catch and without a cause, so
                    // createModuleOnPreference never retries on it.
                    throw new ConfigurationException("Cannot create class without name from " + config);
                }
            return (Module)ReflectionUtil.loadClassInstanceWithTypes(className, Module.class,
                    new Class[] {Configuration.class}, new Object[] {config});
        } catch (TelmerexReflectionException e) {
            // The wrapped TelmerexReflectionException is the cause that createModuleOnPreference
            // unwraps.
            throw new ConfigurationException("Unable to load '" + className + "' from configuration: " + config, e);
        }
    }

    /**
     * Create a Module from the given configuration and sets parent processor.
     * @param config the <code> Module</code> configuration
     * @param processor the parent <code>Processor</code> to be associated with the <code>Module</code>
     * @return a new <code>Module</code> instance.
     */
    public Module createModule(Configuration config, Processor processor) throws ConfigurationException {
        String className = determineClassConfig(config);
        try {
            return (Module)ReflectionUtil.loadClassInstanceWithTypes(className, Module.class,
                new Class[] {Configuration.class, Processor.class}, new Object[] {config, processor});
        } catch (TelmerexReflectionException e) {
            throw new ConfigurationException("Unable to load " + config, e);
        }
    }

    private String determineClassConfig(Configuration config) throws ConfigurationException {
        // An explicit Class always wins over Type; the blueprints are consulted only when Class is
        // absent.
        if(config.hasAttribute(CLASS_CONFIG)) {
            return config.getAttribute(CLASS_CONFIG);
        } else if (!config.hasAttribute(TYPE_CONFIG)){
            throw new ConfigurationException("Module Configuration '" + config + "' has no type");
        }

        LOG.debug("Trying to create module " + config + " " + blueprints);
        String type = config.getAttribute(TYPE_CONFIG);
        Configuration blueprint = blueprints.get(type);
        // A blueprint registered without a Class attribute resolves to null here and is reported
        // as unbound.
        String className = blueprint != null ? blueprint.getAttribute(CLASS_CONFIG, null) : null;
        if (className == null) {
            throw new ConfigurationException("Module Configuration '" + config + "' has no class binding");
        }
        // Writes the resolved class back into the module configuration. Later calls on the same
        // config, including the two-argument fallback, then take the explicit Class path.
        config.setAttribute(CLASS_CONFIG, className);
        
        return className;
    }
}
