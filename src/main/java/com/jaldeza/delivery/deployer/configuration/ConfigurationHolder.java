/*
 * Base for beans that configure themselves from one named section of the shared deployer
 * configuration. At bean initialisation, init asks the subclass for the section name, looks it up
 * in the loader's root configuration and passes it to configure. A missing section fails
 * initialisation with a ConfigurationException that names the section.
 */
package com.jaldeza.delivery.deployer.configuration;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class ConfigurationHolder {
    @Autowired
    private DeployerConfigurationLoader configurationLoader;

    @PostConstruct
    public void init() throws ConfigurationException {
        String configurationPath = getConfigurationPath();
        Configuration configuration = configurationLoader.getConfiguration().getConfiguration(configurationPath);
        if (configuration != null) {
            configure(configuration);
        } else {
            throw new ConfigurationException("Invalid configuration file: section '" + configurationPath + "' is not found");
        }
    }

    /**
     * Name of the section to look up directly under the root of the loaded deployer configuration.
     */
    protected abstract String getConfigurationPath();

    protected abstract void configure(Configuration deployerConf) throws ConfigurationException;

}
