package com.telmerex.deployer;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor is an executor of Modules 
 *
 */

public class Processor {
    private static final Logger LOG = LoggerFactory.getLogger(Processor.class);

    private static final String CONFIG_ACTION = "Action";
    private static final String CONFIG_MODULE = "Module";
    private static final String CLASS_CONFIG = "Class";

    protected String action = null;
    protected Map<String, Module> modules;
    
    /**
     * Processor Constructor
     * @param con
     * @throws ConfigurationException
     */
    public Processor(Configuration con) throws ConfigurationException {
        // A synchronized LinkedHashMap keeps configuration order, so modules run in the
        // order they were listed.
        modules = Collections.synchronizedMap(new LinkedHashMap<>());
        configure(con);
    }
    
    /**
     * Processor Constructor
     * @param action
     */
    public Processor(String action) {
        modules = new ConcurrentHashMap<>();
        this.action = action;
    }
    
    /**
     * Add a module
     * @param name
     * @param module
     */
    public void addModule(String name, Module module) {
        // The first module under a name is kept and later ones are silently dropped. Configured
        // modules are keyed by Class, so only one module per class runs.
        modules.putIfAbsent(name, module);
    }
    
    public void configure(Configuration con) throws ConfigurationException {
        // Holds the configuration while module configs are read, and possibly written back by
        // ModuleFactory, during module creation.
        synchronized (con) {
            this.action = con.getAttribute(CONFIG_ACTION);
            ModuleFactory moduleFactory = ModuleFactory.getInstance();
            List<Configuration> moduleConfigs = con.getChildrenByName(CONFIG_MODULE);
            for(Configuration moduleConfig: moduleConfigs){
                // Keyed by the class of the module the factory created, so Type-only modules work.
                Module module = moduleFactory.createModuleOnPreference(moduleConfig, this);
                String name = module.getClass().getName();
                addModule(name, module);
            }
        }
    }
    
    public String getAction() {
        return this.action;
    }
    
    /**
     * Process package with all modules
     * @param data
     * @throws ProcessingException
     */
    public void process(TransportPackage data) throws ProcessingException {
        LOG.info("Modules will now process package " + data);
        for (Module m : modules.values()) {
            // The first exception stops the loop. Remaining modules are skipped, and nothing
            // already done is undone.
            m.process(data);
        }
        LOG.info("All modules successfully processed package " + data);

    }

    public Iterator<Module> getModules() {
        return modules.values().iterator();
    }
}
