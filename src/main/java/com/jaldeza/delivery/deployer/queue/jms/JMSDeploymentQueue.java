/*
 * Turns a JMS destination into a pull-style command queue. On a worker instance, starting the
 * queue launches a JMSMessageHandler whose background watcher receives text messages and hands
 * each one to consumeCommand. consumeCommand parses the JSON into a Command and places it in a
 * small in-memory buffer, and dequeue polls that buffer from the caller's thread. When the buffer
 * stays full, the command is sent back to the same destination and the watcher ends its current
 * pass. Non-worker instances leave the handler idle and use only the inherited sending side.
 */
package com.jaldeza.delivery.deployer.queue.jms;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.model.Command;
import com.jaldeza.delivery.deployer.api.model.CommandSerializer;
import com.jaldeza.delivery.deployer.api.model.exception.CommandSerializationException;
import com.jaldeza.delivery.deployer.configuration.JMSConfigurationHolder;
import com.jaldeza.delivery.deployer.impl.model.JSONCommandSerializer;

import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;

public class JMSDeploymentQueue extends JMSProducerQueue {

    private static final Logger LOG = LoggerFactory.getLogger(JMSDeploymentQueue.class);
    private static final int OFFER_TIMEOUT = 100;
    /**
     * Buffer capacity: once five commands are waiting, a sixth offer gives up after OFFER_TIMEOUT
     * milliseconds.
     */
    public static final int MAX_BUFFER_SIZE = 5;

    private final JMSMessageHandler handler;
    private final CommandSerializer commandSerializer = new JSONCommandSerializer();
    /**
     * Filled on the watcher thread and drained by dequeue callers; the ArrayBlockingQueue carries
     * the hand-off between those threads.
     */
    private BlockingQueue<Command> commands;
    private final boolean workerConfiguration;

    public JMSDeploymentQueue(String queueId, JMSConfigurationHolder configurationHolder,
                              ConnectionFactory connectionFactory, ThreadFactory threadFactory) throws ConfigurationException {
        super(queueId, connectionFactory);
        Preconditions.checkNotNull(configurationHolder, "Queue configuration not provided");
        this.commands = new ArrayBlockingQueue<>(MAX_BUFFER_SIZE);
        JmsTemplate jmsTemplate = getMessagingTemplate().getJmsTemplate();
        // Applied to the template that the sending side also uses; it bounds how long each watcher
        // receive blocks on an empty destination.
        jmsTemplate.setReceiveTimeout(configurationHolder.getReceiveTimeout());
        // Passing 0 makes the handler use its one-second default pause between passes.
        handler = new JMSMessageHandler(getDestinationName(), this::consumeCommand, jmsTemplate, 0L, threadFactory);
        workerConfiguration = configurationHolder.isWorkerConfiguration();
    }

    @Override
    protected boolean doStop() {
        LOG.debug("Queue [Id={}]. Stopping.", getId());
        // A handler that never started, such as on a non-worker instance, has nothing to close.
        try {
            handler.close();
            return true;
        } catch (JmsException e) {
            LOG.error("Queue [Id=" + getId() + "]. Failed to stop message consumer.", e);
            return false;
        }
    }

    @Override
    protected boolean doStart() {
        if (!workerConfiguration) {
            LOG.debug("Skipped monitoring startup for the JMS Queue [Id={}]. It is endpoint instance.", getId());
            return true;
        }
        try {
            handler.run();
            return true;
        } catch (JmsException e) {
            LOG.error("Could not start queue.", e);
            return false;
        }
    }

    /**
     * Never waits for a message: it returns empty when the queue is stopped or the buffer is
     * empty.
     */
    public Optional<Command> dequeue() {
        if (isActive()) {
            if (!commands.isEmpty()) {
                // ofNullable covers another caller taking the last command between the isEmpty
                // check and poll.
                return Optional.ofNullable(commands.poll());
            }
        } else {
            LOG.debug("Queue [Id={}]. Not started.", getId());
        }
        return Optional.empty();
    }

    private Optional<Command> parseCommand(String response) {
        try {
            return Optional.ofNullable(commandSerializer.deserialize(response));
        } catch (CommandSerializationException e) {
            LOG.warn("Command deserialization error.", e);
            LOG.debug("Additional info: {}", response);
        }
        return Optional.empty();
    }

    /**
     * The result tells the watcher whether to keep draining: true only when the command reached
     * the buffer, and any false ends the current pass.
     */
    private boolean consumeCommand(TextMessage message) {
        String json;
        try {
            json = message.getText();
        } catch (JMSException e) {
            LOG.warn("Could not parse message content.", e);
            return false;
        }
        // Null or empty text and unparseable JSON return false without being sent back, so those
        // messages are dropped.
        if (!Strings.isNullOrEmpty(json)) {
            Optional<Command> commandOptional = parseCommand(json);
            if (commandOptional.isPresent()) {
                try {
                    if (commands.offer(commandOptional.get(), OFFER_TIMEOUT, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                    LOG.debug("Message could not be consumed. It will be put back to the queue {}", getDestinationName());
                } catch (InterruptedException e) {
                    LOG.error("Command consumption was interrupted. Command will be put back to the queue" +
                            getDestinationName() + " .", e);
                    // Restores the interrupt flag so the watcher loop exits after this message.
                    Thread.currentThread().interrupt();
                }
                // Reached after a full-buffer timeout or an interrupt: the command is serialized
                // again and sent to the destination for a later pass.
                internalEnqueue(commandOptional.get());
                return false;
            }
            LOG.debug("Unparseable command {}.", json);
        }
        return false;
    }

    public boolean isRunning() {
        return handler.isRunning();
    }
}
