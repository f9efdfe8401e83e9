package com.jaldeza.delivery.deployer.api.queue;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

/**
 * A QueueHandler handles the incoming commands.
 * These will be force enqueued immediately, but the actual handling may wait until all {@link #isRunning()} returns
 * true.
 */
public interface QueueHandler {

    /**
     * (Re)configure the handler.
     *
     * @param config
     * @throws ConfigurationException
     */
    void configure(Configuration config) throws ConfigurationException;

    /**
     * Start handling of Commands.
     */
    void start();

    /**
     * Stops the handler, no more commands will be handled.
     */
    void stop();

    /**
     * Returns if this handler is running. Also in certain states this is false, if it is starting up or stopping etc.
     *
     * @return true if running false if not operational
     */
    boolean isRunning();

}
