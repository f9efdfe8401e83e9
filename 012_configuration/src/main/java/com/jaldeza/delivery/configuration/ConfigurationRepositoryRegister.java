/*
 * Lets code outside the container subscribe an `Observer` to configuration changes. It looks up
 * the monitor component through the kernel and adds the observer to it. The observer then receives
 * each reloaded resource on the monitor's worker thread.
 */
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

    private static KernelFactory kernelFactory = KernelFactory.getInstance();

    /**
     * A null observer fails the precondition check with `NullPointerException` before the kernel
     * is touched. A kernel lifecycle failure is only logged, leaving the observer unregistered
     * with no exception for the caller.
     */
    public static void register(Observer observer) {
        Preconditions.checkNotNull(observer, "Observer not provided");
        try {
            ContentDeliveryKernel kernel = kernelFactory.getKernel();
            ConfigurationRepositoryMonitor configRepoMonitor =
                    (ConfigurationRepositoryMonitor) kernel.getComponent(ConfigurationRepositoryMonitor.class);
            configRepoMonitor.addObserver(observer);
        } catch (TelmerexLifecycleException e) {
            LOG.error("Class '{}' failed to register as observer for changes in the 'Configuration Repository'",
                    observer.getClass().getName(), e);
        }
    }
}
