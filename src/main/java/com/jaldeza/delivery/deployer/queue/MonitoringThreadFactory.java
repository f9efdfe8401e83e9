/*
 * Builds the thread factories the deployer's pools run on, so that their threads report to one
 * heartbeat monitor. After Spring injects the configuration loader, the post-construct hook
 * creates a single monitored thread group from the legacy configuration's "Monitoring" child. Each
 * call to getThreadFactory then returns a new factory for the named pool, and every such factory
 * shares that group.
 */
package com.jaldeza.delivery.deployer.queue;

import com.jaldeza.delivery.deployer.api.processing.DeployerThreadFactory;
import com.jaldeza.delivery.deployer.configuration.DeployerConfigurationLoader;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.monitor.heartbeat.generator.HeartbeatGenerator;
import com.telmerex.monitor.heartbeat.generator.MonitoredThreadFactory;
import com.telmerex.monitor.heartbeat.generator.MonitoredThreadGroup;

import java.util.concurrent.ThreadFactory;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MonitoringThreadFactory implements DeployerThreadFactory {
    @Autowired
    private DeployerConfigurationLoader configurationLoader;

    /**
     * Null until loadThreadFactory runs, so factories handed out before the post-construct hook
     * would hold no group.
     */
    private MonitoredThreadGroup monitoredThreadGroup;

    @PostConstruct
    public void loadThreadFactory() throws ConfigurationException {
        Configuration legacyConfig = configurationLoader.getLegacyConfiguration();
        monitoredThreadGroup = HeartbeatGenerator.createMonitoredThreadGroup(legacyConfig.getChild("Monitoring"), "Deployer", "dummy");
    }

    @Override
    public ThreadFactory getThreadFactory(String poolName) {
        // A new factory is built on each call, and only the pool name differs between them.
        return new MonitoredThreadFactory(poolName, monitoredThreadGroup);
    }
}
