/*
 * Builds one CommandQueuePoller per queue from the QueueProvider and runs each on its own thread.
 * configure creates the pollers, start starts them and submits them to a fixed pool, and stop
 * halts the queues, the pollers and the pool. isRunning enforces the call order: configure is
 * refused with a warning while running, and a second start is ignored. configure must come before
 * start, since start walks the pollers list.
 */
package com.jaldeza.delivery.deployer.worker.queue.impl;

import com.google.common.base.Preconditions;
import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.queue.DeployerQueue;
import com.jaldeza.delivery.deployer.api.queue.QueueHandler;
import com.jaldeza.delivery.deployer.api.queue.QueueProvider;
import com.jaldeza.delivery.deployer.configuration.ConfigurationHolder;
import com.jaldeza.delivery.deployer.queue.provider.DefaultQueueProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * This QueueHandler takes care running a poller after configuration for each queue
 */
@Component
@ConditionalOnClass(DefaultQueueProvider.class)
public class DefaultQueueHandler extends ConfigurationHolder implements QueueHandler {

    private static final String CONFIGURATION_PATH = "Queues";
    private static final Logger LOG = LoggerFactory.getLogger(DefaultQueueHandler.class);

    @Autowired
    private QueueProvider<DeployerQueue> queueProvider;

    @Autowired
    private ApplicationContext applicationContext;
    private ExecutorService pollerThreadExecutor;
    private boolean isRunning = false;
    private List<CommandQueuePoller> pollers;

    protected String getConfigurationPath() {
        return CONFIGURATION_PATH;
    }

    public void configure(Configuration queuesConfig) throws ConfigurationException {
        // A null configuration throws NullPointerException at once, even while running.
        Preconditions.checkNotNull(queuesConfig, "Queues configuration not provided");
        if (isRunning) {
            LOG.warn("Default Queue Handler already started. In order to configure it, please stop it first");
        } else {
            configurePollers(queuesConfig);
        }
    }

    private void configurePollers(Configuration queuesConfig) throws ConfigurationException {
        // Replaces the list outright, and earlier pollers are dropped without being stopped. The
        // running check in configure keeps this from happening mid-run.
        pollers = new ArrayList<>();
        for (DeployerQueue queue : queueProvider.getAll()) {
            // CommandQueuePoller is prototype-scoped, so each call returns a separate poller with
            // its own worker pool.
            CommandQueuePoller poller = applicationContext.getBean(CommandQueuePoller.class);
            poller.configure(queue, queuesConfig);
            pollers.add(poller);
        }
    }

    @Override
    public void start() {
        if (isRunning) {
            LOG.warn("Default Queue Handler already started");
        } else {
            // startPollers always returns true, so isRunning becomes true even when there are no
            // queues.
            isRunning = startPollers();
        }
    }

    /**
     * One thread per poller, because each run loops until stopped. With no queues the pool is
     * given one thread, since newFixedThreadPool rejects a size of 0.
     */
    private boolean startPollers() {
        // Start threads for all queue pollers
        pollerThreadExecutor = Executors.newFixedThreadPool(Math.max(1, pollers.size()));
        for (CommandQueuePoller poller : pollers) {
            // Starting before submitting makes running true before run first checks it; otherwise
            // run would exit at once.
            poller.start();
            pollerThreadExecutor.submit(poller);
        }

        return true;
    }

    @Override
    @PreDestroy
    public void stop() {
        //Shutdown all installed queues
        queueProvider.getAll().forEach(DeployerQueue::stop);
        // Queues are stopped even if the handler never started. Pollers and the pool are only
        // touched while running, because pollerThreadExecutor is null otherwise.
        if (isRunning) {
            pollers.forEach(CommandQueuePoller::stop);
            // shutdownNow interrupts the poller threads, and each loop exits after its current
            // sleep or submit through its interrupt check.
            pollerThreadExecutor.shutdownNow();
            // Cleared so that the next start creates a fresh pool.
            pollerThreadExecutor = null;
            isRunning = false;
        }
    }

    public boolean isRunning() {
        return isRunning;
    }
}
