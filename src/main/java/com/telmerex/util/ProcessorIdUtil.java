package com.telmerex.util;

import java.lang.management.ManagementFactory;

/**
 * Identifies the running deployer process: host name and process id, stable for the life of the process.
 */
public final class ProcessorIdUtil {

    private static final String PROCESSOR_ID = readProcessorId();

    private ProcessorIdUtil() {
    }

    public static String getProcessorId() {
        return PROCESSOR_ID;
    }

    /**
     * The runtime name is "pid@host"; the id is "host-pid".
     */
    private static String readProcessorId() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int at = name.indexOf('@');
        return at < 0 ? name : name.substring(at + 1) + "-" + name.substring(0, at);
    }
}
