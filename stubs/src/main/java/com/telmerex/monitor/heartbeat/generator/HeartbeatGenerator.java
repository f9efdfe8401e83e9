package com.telmerex.monitor.heartbeat.generator;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's heartbeat monitoring library. Threads register a heartbeat with a
 * timeout on every round of their loop; a thread that comes back after its deadline is reported
 * as late. A terminating thread is taken off the register.
 */
public final class HeartbeatGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(HeartbeatGenerator.class);
    private static final Map<Thread, Long> DEADLINES = new ConcurrentHashMap<>();

    private HeartbeatGenerator() {
    }

    /**
     * @param monitoringConfiguration the Monitoring section of the configuration; may be absent (null)
     */
    public static MonitoredThreadGroup createMonitoredThreadGroup(Configuration monitoringConfiguration,
                                                                  String serviceType, String name)
            throws ConfigurationException {
        return new MonitoredThreadGroup(serviceType + "-" + name);
    }

    public static void registerThreadHeartbeat(int timeoutSeconds) {
        Thread thread = Thread.currentThread();
        long now = System.nanoTime();
        Long deadline = DEADLINES.put(thread, now + TimeUnit.SECONDS.toNanos(timeoutSeconds));
        if (deadline != null && now - deadline > 0) {
            LOG.warn("Thread '{}' missed its heartbeat by {} ms.", thread.getName(),
                    TimeUnit.NANOSECONDS.toMillis(now - deadline));
        }
    }

    public static void registerThreadTerminating() {
        DEADLINES.remove(Thread.currentThread());
    }
}
