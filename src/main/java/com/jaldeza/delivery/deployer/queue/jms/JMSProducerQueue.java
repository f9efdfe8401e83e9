/*
 * Base class for command queues backed by a JMS destination named after the queue id. It owns an
 * active flag and a JmsMessagingTemplate. start and stop are final and set the flag only from the
 * result of the doStart and doStop hooks that subclasses override. Commands are serialized to JSON
 * and sent with a fixed content-type header, and sends are refused while the queue is inactive.
 */
package com.jaldeza.delivery.deployer.queue.jms;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.model.Command;
import com.jaldeza.delivery.deployer.api.model.CommandSerializer;
import com.jaldeza.delivery.deployer.api.model.exception.CommandSerializationException;
import com.jaldeza.delivery.deployer.api.queue.DeployerQueue;
import com.jaldeza.delivery.deployer.impl.model.JSONCommandSerializer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.ConnectionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.core.JmsMessagingTemplate;

public abstract class JMSProducerQueue implements DeployerQueue {

    private static final Logger LOG = LoggerFactory.getLogger(JMSProducerQueue.class);

    public static final String CONF_VALUE_DESTINATION = "Destination";

    private final String destinationName;

    private final String id;
    private final JmsMessagingTemplate messagingTemplate;

    private final CommandSerializer commandSerializer = new JSONCommandSerializer();
    private final Map<String, Object> headers;

    /**
     * Atomic because it is read on the watcher thread through internalEnqueue, as well as by
     * callers of start, stop and dequeue.
     */
    private AtomicBoolean isActive = new AtomicBoolean(false);

    public JMSProducerQueue(String queueId, ConnectionFactory connectionFactory)
            throws ConfigurationException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(queueId), "Queue Id. not provided or empty");
        Preconditions.checkNotNull(connectionFactory, "Could not initialize jms connection factory.");
        this.id = queueId;
        this.destinationName = queueId;
        messagingTemplate = new JmsMessagingTemplate(connectionFactory);

        messagingTemplate.setDefaultDestinationName(destinationName);

        Map<String, String> params = new HashMap<>();
        params.put("contentType", "application/json");

        // A read-only map attached to every send, so the contentType entry cannot change after
        // construction.
        headers = Collections.unmodifiableMap(params);
    }

    /**
     * True only when this call moves the queue from active to stopped. If doStop fails, the queue
     * stays active and false is returned, and stopping an already stopped queue also returns
     * false.
     */
    public final boolean stop() {
        if (isActive.get()) {
            isActive.set(!doStop());
            return !isActive.get();
        } else {
            LOG.debug("Queue [Id={}]. Already stopped", id);
        }
        return false;
    }

    protected boolean doStop() {
        return true;
    }

    @Override
    public final boolean start() {
        if (!isActive.get()) {
            isActive.set(doStart());
            return isActive.get();
        } else {
            LOG.debug("Queue [Id={}]. Already started", id);
        }
        return false;
    }

    protected boolean doStart() {
        return true;
    }

    protected String getDestinationName() {
        return destinationName;
    }

    public boolean enqueue(Command command) {
        return isActive() && internalEnqueue(command);
    }

    /**
     * Final and shared with subclasses so the consuming side can re-send a command under the same
     * active check; a serialization failure yields false.
     */
    protected final boolean internalEnqueue(Command command) {
        if (isActive()) {
            try {
                messagingTemplate.convertAndSend(destinationName, commandSerializer.serialize(command), headers);
                return true;
            } catch (CommandSerializationException e) {
                LOG.error("The operation could not be performed.", e);
            }
        }
        return false;
    }

    @Override
    public String getId() {
        return id;
    }

    public boolean isActive() {
        return isActive.get();
    }

    protected JmsMessagingTemplate getMessagingTemplate() {
        return messagingTemplate;
    }
}
