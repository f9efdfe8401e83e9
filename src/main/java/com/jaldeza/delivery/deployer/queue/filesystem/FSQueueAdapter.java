/*
 * Spring adapter, registered as "FileSystem", that creates file-system deployer queues. configure
 * must run first: it stores the queues configuration and reads the optional polling interval from
 * the FileSystem adapter section. getQueue then builds a new FSDeployerQueue each time it is
 * called. Each queue gets that queue's own configuration, a worker flag taken from whether the
 * deployer configuration has "Pipelines", and a thread factory named after the queue.
 */
package com.jaldeza.delivery.deployer.queue.filesystem;

import com.google.common.base.Preconditions;
import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.utils.ConfigurationPropertyUtils;
import com.jaldeza.delivery.deployer.api.model.CommandSerializer;
import com.jaldeza.delivery.deployer.api.processing.DeployerThreadFactory;
import com.jaldeza.delivery.deployer.api.queue.DeployerQueue;
import com.jaldeza.delivery.deployer.api.queue.QueueAdapter;
import com.jaldeza.delivery.deployer.api.queue.annotations.AdapterId;
import com.jaldeza.delivery.deployer.configuration.DeployerConfigurationLoader;
import com.jaldeza.delivery.deployer.configuration.util.ConfigUtil;
import com.jaldeza.delivery.deployer.impl.model.JSONCommandSerializer;
import com.telmerex.util.TimeUtils;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AdapterId("FileSystem")
public class FSQueueAdapter implements QueueAdapter<DeployerQueue> {

    private static final Logger LOG = LoggerFactory.getLogger(FSQueueAdapter.class);
    /**
     * Null until configure runs; getQueue depends on it.
     */
    private Configuration queuesConfig;

    @Autowired
    private DeployerThreadFactory threadFactory;

    @Autowired
    private DeployerConfigurationLoader configurationLoader;

    private static final long DEFAULT_POLL_INTERVAL = 1000L;
    private long pollingInterval = DEFAULT_POLL_INTERVAL;
    /**
     * One static JSON serializer shared by the queue, when writing, and the poller, when reading.
     */
    public static final CommandSerializer COMMAND_SERIALIZER = new JSONCommandSerializer();

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        queuesConfig = Preconditions.checkNotNull(configuration, "Queue configuration not provided");

        Configuration fileSystemAdapterConfig = ConfigUtil.getById(configuration, ConfigUtil.ADAPTER_CONFIG_PATH, "FileSystem");

        Optional<String> optPollingInterval = ConfigurationPropertyUtils.getStringProperty(fileSystemAdapterConfig, "LocationPollingInterval");
        if (optPollingInterval.isPresent()) {
            // The conversion format is defined by TimeUtils. A result of zero or less leaves
            // pollingInterval at its current value, which is 1000 ms unless an earlier call
            // changed it.
            long converted = TimeUtils.convertTimeToMs(optPollingInterval.get());
            if (converted > 0) {
                pollingInterval = converted;
            } else {
                LOG.warn("Polling interval was specified but in incorrect format: {} using default: {}", optPollingInterval.get(), DEFAULT_POLL_INTERVAL);
            }
        }
        LOG.info("FS Location poller interval set to: {} ms.", pollingInterval);
    }

    @Override
    public FSDeployerQueue getQueue(String queueId) throws ConfigurationException {
        Configuration queueConfig = ConfigUtil.getById(queuesConfig, ConfigUtil.QUEUE_CONFIG_PATH, queueId);
        // Read again on each call, so every queue takes the worker flag from the current
        // configuration.
        boolean workerConfiguration = hasPipelinesConfiguration(configurationLoader.getConfiguration());
        return new FSDeployerQueue(queueId, workerConfiguration, pollingInterval, queueConfig,
                threadFactory.getThreadFactory("FSQueue - " + queueId));
    }

    private static boolean hasPipelinesConfiguration(Configuration configuration) {
        try {
            // A missing section, whether returned as null or signalled by a
            // ConfigurationException, makes this instance an endpoint.
            return configuration.getConfiguration("Pipelines") != null;
        } catch (ConfigurationException e) {
            return false;
        }
    }
}
