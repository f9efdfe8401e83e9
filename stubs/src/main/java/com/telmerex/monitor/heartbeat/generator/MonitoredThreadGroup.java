package com.telmerex.monitor.heartbeat.generator;

/**
 * Stand-in for the maker's heartbeat monitoring library: the thread group whose threads report
 * heartbeats through {@link HeartbeatGenerator}.
 */
public class MonitoredThreadGroup extends ThreadGroup {

    public MonitoredThreadGroup(String name) {
        super(name);
    }
}
