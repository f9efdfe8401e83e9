package com.telmerex.monitor.heartbeat.generator;

/**
 * Stand-in for the maker's heartbeat monitoring library: the thread group whose threads report
 * heartbeats through {@link HeartbeatGenerator}.
 */
public class MonitoredThreadGroup extends ThreadGroup {
    private final String serviceType;

    public MonitoredThreadGroup(String serviceType, String name) {
        super(name);
        this.serviceType = serviceType;
    }

    public String getServiceType() {
        return serviceType;
    }
}
