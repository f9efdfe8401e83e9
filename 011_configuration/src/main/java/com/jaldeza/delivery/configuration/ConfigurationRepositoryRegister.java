package com.jaldeza.delivery.configuration;

import com.google.common.base.Preconditions;
import com.telmerex.cd.core.exceptions.TelmerexLifecycleException;
import com.telmerex.cd.core.kernel.ContentDeliveryKernel;
import com.telmerex.cd.core.kernel.KernelFactory;

import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationRepositoryRegister {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationRepositoryRegister.class);

    private static KernelFactory KERNEL_FACTORY = KernelFactory.getInstance();

    /**
     * Adds the observer to the monitor component held by the kernel. It is later called on the
     * monitor thread with the reloaded TelmerexConfigurationResource. A null observer throws
     * NullPointerException. A kernel failure is only logged, and the observer stays unregistered.
     */
    public static void register(Observer observer) {
        Preconditions.checkNotNull(observer, "Observer not provided");
        try {
            ContentDeliveryKernel kernel = KERNEL_FACTORY.getKernel();
            ConfigurationRepositoryMonitor configRepoMonitor =
                    (ConfigurationRepositoryMonitor) kernel.getComponent(ConfigurationRepositoryMonitor.class);
            configRepoMonitor.addObserver(observer);
        } catch (TelmerexLifecycleException e) {
            LOG.error("Class '{}' failed to register as observer for changes in the 'Configuration Repository'",
                    observer.getClass().getName(), e);
        }
    }
}
