/*
 * Runs a QueueWatcher on a single background thread and stops it again. run creates a one-thread
 * executor from the supplied ThreadFactory and submits the watcher. close flags the watcher to
 * stop, interrupts its thread and waits briefly for the executor to end. Running state is read
 * from the watcher itself.
 */
package com.jaldeza.delivery.deployer.queue.jms;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.core.JmsTemplate;

class JMSMessageHandler implements Runnable, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(JMSMessageHandler.class);

    /**
     * Used when the interval passed in is zero or negative; the 0 from JMSDeploymentQueue yields
     * 1000 ms.
     */
    private static final long DEFAULT_WAIT_INTERVAL = TimeUnit.SECONDS.toMillis(1);
    /**
     * Milliseconds close waits for the watcher thread; after that it returns regardless.
     */
    private static final long STOP_TIMEOUT = 500;

    private ThreadFactory threadFactory;
    private QueueWatcher watcher;
    private ThreadPoolExecutor watcherExecutor;
    private Future<?> watcherFuture;

    JMSMessageHandler(String queueName, Function<TextMessage, Boolean> messageConsumer, JmsTemplate jmsMessagingTemplate,
                             long intervalToWait, ThreadFactory threadFactory) {
        this.threadFactory = threadFactory;
        Preconditions.checkArgument(!Strings.isNullOrEmpty(queueName), "The name of the queue to be watched is not provided.");
        Preconditions.checkNotNull(jmsMessagingTemplate);
        Preconditions.checkNotNull(messageConsumer);
        long waitInterval = intervalToWait > 0 ? intervalToWait : DEFAULT_WAIT_INTERVAL;
        watcher = new QueueWatcher(queueName, jmsMessagingTemplate, messageConsumer, waitInterval);
    }

    @Override
    public void close() {
        // A null executor means run never created a thread.
        if (watcherExecutor != null) {
            LOG.debug("Stopping watcher for queue id={}", watcher.getJmsQueueName());
            watcher.stop();
            // cancel(true) interrupts the watcher thread, waking it from its sleep between passes.
            watcherFuture.cancel(true);
            try {
                watcherExecutor.shutdownNow();
                watcherExecutor.awaitTermination(STOP_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LOG.error("Failed to release executor.", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        if (!isRunning()) {
            // With one thread and a SynchronousQueue, the executor keeps no backlog and only
            // carries the single watcher task.
            watcherExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new SynchronousQueue<Runnable>(), threadFactory);
            watcherFuture = watcherExecutor.submit(watcher);
        }
    }

    boolean isRunning() {
        return watcher.isRunning();
    }
}
