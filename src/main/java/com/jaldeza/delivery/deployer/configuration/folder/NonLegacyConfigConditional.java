package com.jaldeza.delivery.deployer.configuration.folder;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.configuration.DeployerConfigurationLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Selects the non-legacy setup: true only when the configuration loads and contains a
 * BinaryStorage section.
 */
public class NonLegacyConfigConditional implements ConfigurationCondition{

    private static final Logger LOG = LoggerFactory.getLogger(NonLegacyConfigConditional.class);

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // We have to create a separate instance of DeployerConfigurationLoader here, because the
        // DI container is not yet initialized in the case of Spring Configuration conditional.
        // We also need to initialize this object here, because we can not rely on @PostConstruct.
        DeployerConfigurationLoader deployerConfigurationLoader = new DeployerConfigurationLoader();
        try {
            deployerConfigurationLoader.configure();
        } catch (ConfigurationException e) {
            LOG.error("The operation could not be performed.", e);
            // Any configuration error falls back to the legacy setup rather than failing startup.
            return false;
        }
        try {
            Configuration rootConfig = deployerConfigurationLoader.getConfiguration().getConfiguration("BinaryStorage");
            // A null section, not an exception, is what marks a legacy configuration.
            if (rootConfig != null) {
                return true;
            } else {
                LOG.debug("There is no BinaryStorage section, proceeding with legacy config.");
                return false;
            }
        } catch (ConfigurationException e) {
            LOG.error( "Exception was occurred during the configuration processing", e);
            return false;
        }
    }

    /**
     * Evaluated while configuration classes are parsed, so a false result keeps the annotated bean
     * from being registered at all.
     */
    @Override
    public ConfigurationPhase getConfigurationPhase() {
        return ConfigurationPhase.PARSE_CONFIGURATION;
    }
}
