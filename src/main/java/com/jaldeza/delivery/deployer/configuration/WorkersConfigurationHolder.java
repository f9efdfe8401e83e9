/*
 * Reads the worker retry settings from the Queues/Workers section of the loaded deployer
 * configuration at bean initialisation. MaxRetries, RetriesInterval and Cleanup each replace their
 * default only when present. RetriesInterval is a time string converted to milliseconds by
 * TimeUtils. When the loader has no root configuration, all three defaults are kept.
 */
package com.jaldeza.delivery.deployer.configuration;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.utils.ConfigurationPropertyUtils;
import com.telmerex.util.TimeUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WorkersConfigurationHolder {
    private static final int DEFAULT_MAX_RETRIES = 10;
    /**
     * Default pause between retries, in milliseconds, matching the unit the RetriesInterval
     * conversion produces.
     */
    private static final long DEFAULT_RETRIES_INTERVAL = 100;

    private int maxRetries = DEFAULT_MAX_RETRIES;
    private long retriesInterval = DEFAULT_RETRIES_INTERVAL;
    private boolean cleanup = true;

    @Autowired
    private DeployerConfigurationLoader configurationLoader;

    @PostConstruct
    public void configure() throws ConfigurationException {
        Configuration configuration = configurationLoader.getConfiguration();
        if (configuration == null) {
            return;
        }
        Configuration queues = configuration.getConfiguration("Queues");
        Configuration workers = queues.getConfiguration("Workers");

        ConfigurationPropertyUtils.getBigIntegerProperty(workers, "MaxRetries")
                .ifPresent(maxRetriesConfig -> this.maxRetries = maxRetriesConfig.intValue());
        ConfigurationPropertyUtils.getStringProperty(workers, "RetriesInterval")
                .ifPresent(s -> this.retriesInterval = TimeUtils.convertTimeToMs(s));
        ConfigurationPropertyUtils.getBooleanProperty(workers, "Cleanup")
                .ifPresent(value -> this.cleanup = value);
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public long getRetriesInterval() {
        return retriesInterval;
    }

    public boolean isCleanup() {
        return cleanup;
    }


}
