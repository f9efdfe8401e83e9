/*
 * Runs one queue's poll loop on a thread of its own. configure reads the polling interval and
 * worker count and builds a worker pool, and start sets the running flag. run then keeps dequeuing
 * commands while the pool has free threads and gives each to ProcessingService on a worker thread.
 * Commands that the service declines or the pool rejects go back on the queue. stop clears the
 * flag and shuts the pool down, and a later start rebuilds it. configure must be called before
 * start and run, because both read queue and workerService without null checks.
 */
package com.jaldeza.delivery.deployer.worker.queue.impl;

import com.google.common.util.concurrent.Uninterruptibles;
import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.utils.ConfigurationPropertyUtils;
import com.jaldeza.delivery.deployer.api.model.Command;
import com.jaldeza.delivery.deployer.api.processing.DeployerThreadFactory;
import com.jaldeza.delivery.deployer.api.processing.ProcessingService;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.queue.DeployerQueue;
import com.jaldeza.delivery.deployer.configuration.util.ConfigUtil;
import com.telmerex.util.TimeUtils;

import java.util.Optional;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for regularly polling a queue and preparing the command for execution.
 */
@Component
@Scope("prototype")
public class CommandQueuePoller implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(CommandQueuePoller.class);
    /**
     * Configuration Property name for the polling interval
     */
    public static final String CONF_VALUE_POLL_INTERVAL = "QueuePollingInterval";
    /**
     * The default polling interval. Once every second.
     */
    private static final long DEFAULT_POLL_INTERVAL = TimeUnit.SECONDS.toMillis(1);
    /**
     * The default maximum number of concurrent workers on a specific queue.
     */
    private static final int DEFAULT_WORKERS = 10;

    /**
     * The Deployer queue we will be polling
     */
    private DeployerQueue queue;

    @Autowired
    private ProcessingService processingService;

    /**
     * The worker thread service. Handles the actual processing through a thread that is spun up.
     */
    private ThreadPoolExecutor workerService;
    /**
     * Marks if this poller is running. Can be used to shutdown the queue
     */
    private volatile boolean running = false;
    /**
     * The polling interval in milliseconds
     */
    private long pollingIntervalMs = DEFAULT_POLL_INTERVAL;

    @Autowired
    private DeployerThreadFactory deployerThreadFactory;

    /**
     * Configuration method.
     *
     * @param queue       the queue we will configure this poller for
     * @param queueConfig the full queue configuration
     */
    public void configure(DeployerQueue queue, Configuration queueConfig) {
        this.queue = queue;
        try {
            // The interval lives in the Workers sub-configuration. If this lookup throws
            // ConfigurationException, the catch below keeps the current value, which is 1000 ms
            // for a fresh poller.
            Optional<String> pollIntervalOpt = ConfigurationPropertyUtils.getStringProperty(
                    queueConfig.getConfiguration("Workers"), CONF_VALUE_POLL_INTERVAL);

            // An absent property also leaves pollingIntervalMs unchanged, but without the warning.
            if (pollIntervalOpt.isPresent()) {
                pollingIntervalMs = TimeUtils.convertTimeToMs(pollIntervalOpt.get());
            }
        } catch (ConfigurationException e) {
            //Not required, we get this.
            LOG.warn("No Queue monitoring interval set, using default: {}", pollingIntervalMs);
        }

        // 10 is passed as the fallback worker count. With core and maximum equal and a
        // SynchronousQueue, a submit succeeds only if a thread can be added or an idle one is
        // waiting. Example: with 3 workers all busy, a fourth submit throws
        // RejectedExecutionException, which submitWork handles.
        int workerSize = ConfigUtil.toSafeInt(ConfigUtil.getQueueProperty(queueConfig, queue.getId(), "Workers"),
                DEFAULT_WORKERS);
        // Create the worker service with a fixed number of worker threads and no waiting slots.
        this.workerService = new ThreadPoolExecutor(workerSize, workerSize,
                0L, TimeUnit.MILLISECONDS,
                new SynchronousQueue<>(),
                deployerThreadFactory.getThreadFactory("Queue Workers - " + queue.getId()));

        LOG.info("Configuring Queue: [{}] polling interval: {} ms. workers: {}", queue.getId(), pollingIntervalMs, workerSize);
    }

    /**
     * A pool that has been shut down cannot accept work again, so it is rebuilt with the same size
     * and thread factory. On the first start after configure, the existing pool is kept.
     */
    public void start() {
        LOG.info("Starting command queue poller for queue: {}", queue);
        if (workerService != null && workerService.isShutdown()) {
            int workerSize = workerService.getMaximumPoolSize();
            workerService = new ThreadPoolExecutor(workerSize, workerSize,
                    0L, TimeUnit.MILLISECONDS,
                    new SynchronousQueue<>(),
                    workerService.getThreadFactory());
        }
        // Set after the pool is in place, so a poller thread that reads the volatile flag as true
        // also sees the new pool.
        running = true;
    }

    public void stop() {
        LOG.info("Stopping command queue poller for queue: {}", queue);
        // The loop sees this at its next check. A loop that is sleeping notices only after the
        // full interval, because sleepUninterruptibly does not wake on interrupt.
        running = false;
        if (workerService != null) {
            // shutdown lets commands already submitted finish, but any later submit is rejected.
            workerService.shutdown();
        }
    }

    @Override
    public void run() {
        LOG.info("Queue [Id={}]. Starting Command Queue Poller", queue.getId());
        try {
            // The interrupt check lets shutdownNow on the handler's pool end this loop even if
            // running is still true.
            while (running && !Thread.currentThread().isInterrupted()) {

                // getActiveCount is approximate, so a slot seen free here may be taken by the time
                // of submit. The rejection path in submitWork covers that case.
                if (workerService.getActiveCount() < workerService.getMaximumPoolSize()) {

                    Optional<Command> command = queue.dequeue();

                    if (command.isPresent()) {
                        LOG.info("Current active: {} max: {} scheduling: {}",
                                workerService.getActiveCount(),
                                workerService.getMaximumPoolSize(),
                                command.get());
                        submitWork(command.get());
                    } else {
                        LOG.trace("Nothing to dequeue on: {}", queue.getId());
                        // Sleeps only when the queue is empty, so a backlog is drained back to
                        // back until every worker is busy.
                        Uninterruptibles.sleepUninterruptibly(pollingIntervalMs, TimeUnit.MILLISECONDS);
                    }
                } else {
                    LOG.debug("No more processing slots available on queue: {}", queue.getId());
                    // With all workers active, the loop checks again once per interval instead of
                    // spinning.
                    Uninterruptibles.sleepUninterruptibly(pollingIntervalMs, TimeUnit.MILLISECONDS);
                }
            }
            LOG.info("Queue [Id={}] Polling has been stopped", queue.getId());

        } catch (Exception e) {
            // Any exception ends the loop for good; nothing here restarts it.
            LOG.error("Fatal error happened processing queue commands", e);
        }
    }

    private void submitWork(Command command) {

        try {
            // The task catches its own exceptions, so failures are logged rather than kept in the
            // Future that submit returns and this code discards.
            workerService.submit(() -> {
                try {
                    LOG.info("Processing command: {}", command);
                    // false means the command could not be processed yet, so it goes back on the
                    // queue to be dequeued again later.
                    if (!processingService.process(command)) {
                        LOG.debug("Could not process package yet, will resubmit for later processing");
                        queue.enqueue(command);
                    }
                } catch (ProcessingException e) {
                    // A ProcessingException drops the command: it is logged but not requeued.
                    LOG.error("Could not process command: {} reason: {}", command, e.getMessage());
                } catch (RuntimeException e) {
                    LOG.error("Unexpected error processing command: {}", command, e);
                }
            });
        } catch (RejectedExecutionException e) {
            LOG.debug("No workers available for command: {} requeuing", command);
            // If the queue refuses the command as well, it is only logged and not retried.
            if (!queue.enqueue(command)) {
                LOG.error("We could not requeue command: {}", command);
            }
            //Sleep a bit. Don't flood processing with requeue requests.
            Uninterruptibles.sleepUninterruptibly(pollingIntervalMs, TimeUnit.MILLISECONDS);
        }
    }
}
