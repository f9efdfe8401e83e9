package com.jaldeza.delivery.deployer.api.queue;

import com.jaldeza.delivery.deployer.api.model.Command;

import java.util.Optional;

/**
 * A DeployerQueue defines the concept of a queue for deployment {@link Command}s.
 * You enqueue {@link Command}s on a {@link DeployerQueue} and the adapter defines where the {@link Command} are
 * actually stored (volatile or physical storage).
 * <p/>
 * We have a certain configuration we can use, which is defined in {@link DeployerQueue}
 */
public interface DeployerQueue {
    /**
     * Configuration key under which the queue id is given.
     */
    String CONFIG_VALUE_QUEUE_ID = "Id";

    /**
     * Location where to store the {@link Command}.
     */
    String CONFIG_VALUE_DESTINATION = "Destination";

    /**
     * Returns the unique id of the queue.
     *
     * @return the unique identifier
     */
    String getId();

    /**
     * Starts the queue.
     *
     * @return true if start was successful
     */
    boolean start();

    /**
     * Stops the queue.
     *
     * @return true if stop was successful
     */
    boolean stop();

    /**
     * Returns if the queue is already started.
     *
     * @return true if queue is started
     */
    boolean isActive();

    /**
     * Enqueues a {@link Command}.
     *
     * @param command {@link Command} to enqueue
     * @return true if command was enqueued
     */
    boolean enqueue(Command command);

    /**
     * Removes (dequeues) a {@link Command}.
     *
     * @return Optional of {@link Command} if dequeue was successful
     */
    Optional<Command> dequeue();
}
