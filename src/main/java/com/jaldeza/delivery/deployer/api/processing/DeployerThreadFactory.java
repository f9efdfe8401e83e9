package com.jaldeza.delivery.deployer.api.processing;

import java.util.concurrent.ThreadFactory;

/**
 * Interface for a factory for creating {@link ThreadFactory} instances
 * to be used by the Deployer service for its own internal thread pools.
 */
@FunctionalInterface
public interface DeployerThreadFactory {
    /**
     * Returns a thread factory ready for use with the Java concurrency API.
     *
     * @param namePrefix the prefix to use when naming the threads created
     *                   by the thread pool that uses this factory
     * @return the thread factory
     */
    ThreadFactory getThreadFactory(String namePrefix);
}
