/*
 * A background loop that repeatedly drains a JMS destination, passing each text message to a
 * consumer function and pausing between passes. The running thread registers with
 * HeartbeatGenerator on each pass and deregisters when it exits. The loop ends when stop clears
 * the volatile running flag or the thread is interrupted, and the flag is cleared on every exit
 * path.
 */
package com.jaldeza.delivery.deployer.queue.jms;

import com.telmerex.monitor.heartbeat.generator.HeartbeatGenerator;

import java.util.function.Function;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.messaging.MessagingException;

class QueueWatcher implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(QueueWatcher.class);

    private static final int HEARTBEAT_TIMEOUT_SECONDS = 5;

    private Function<TextMessage, Boolean> consumer;
    private long interval;
    private String jmsQueueName;
    private JmsTemplate jmsTemplate;
    /**
     * Volatile because stop is called from another thread, such as during JMSMessageHandler.close,
     * while run reads the flag on the watcher thread.
     */
    private volatile boolean running;

    QueueWatcher(String jmsQueueName, JmsTemplate jmsTemplate, Function<TextMessage, Boolean> consumer, long interval) {
        this.consumer = consumer;
        this.interval = interval;
        this.jmsQueueName = jmsQueueName;
        this.jmsTemplate = jmsTemplate;
    }

    public void stop() {
        this.running = false;
    }

    @Override
    public void run() {
        LOG.info("Started monitoring JMS queue '{}'.", jmsQueueName);
        // Set here rather than in the constructor, so isRunning turns true only once the thread
        // has begun.
        setRunning(true);
        try {
            while (isRunning() && !Thread.currentThread().isInterrupted()) {
                // This registers heartbeating for the current thread
                HeartbeatGenerator.registerThreadHeartbeat(HEARTBEAT_TIMEOUT_SECONDS);
                processMessages();
                // The sleep is skipped when a stop arrived during processing, so the loop ends
                // without waiting out another interval.
                if (isRunning()) {
                    LOG.trace("{} consumer will sleep for {} milliseconds", jmsQueueName, interval);
                    Thread.sleep(interval);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt after stop is the normal shutdown path, so only unexpected interrupts
            // are logged.
            if (isRunning()) {
                LOG.info("Monitoring of the JMS queue {} interrupted.", jmsQueueName, e);
            }
            Thread.currentThread().interrupt();
        } finally {
            stop();
            // and this de-registers heartbeating for the current thread
            HeartbeatGenerator.registerThreadTerminating();
            LOG.info("Finished monitoring JMS queue '{}'.", jmsQueueName);
        }
    }

    /**
     * One pass keeps receiving until nothing arrives within the template's receive timeout, a
     * non-text message appears, or the consumer returns false. Receive errors end the pass with a
     * debug log, and the next pass retries.
     */
    private void processMessages() {
        try {
            boolean messageAccepted = true;
            while (messageAccepted) {
                Message received = jmsTemplate.receive(jmsQueueName);
                if (received == null) {
                    messageAccepted = false;
                } else if (!(received instanceof TextMessage)) {
                    LOG.debug("Could not parse received message.", received.getClass());
                    messageAccepted = false;
                } else {
                    messageAccepted = consumer.apply((TextMessage) received);
                }
            }
        } catch (MessagingException | JmsException e) {
            LOG.debug("Could not receive message: " + e.getMessage(), e);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public String getJmsQueueName() {
        return jmsQueueName;
    }
}
