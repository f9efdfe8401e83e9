package com.telmerex.monitor.heartbeat.generator;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's heartbeat monitoring library: creates daemon threads named
 * {@code <poolName>-<n>} in a monitored thread group.
 */
public class MonitoredThreadFactory implements ThreadFactory {
    private final String poolName;
    private final MonitoredThreadGroup threadGroup;
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public MonitoredThreadFactory(String poolName, MonitoredThreadGroup threadGroup) {
        this.poolName = poolName;
        this.threadGroup = threadGroup;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(threadGroup, runnable, poolName + "-" + threadNumber.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
