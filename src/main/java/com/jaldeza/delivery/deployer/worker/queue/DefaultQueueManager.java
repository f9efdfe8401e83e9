/*
 * Ties the queue handler to the Spring bean lifecycle. After injection, init gives a
 * LicenseVerifier the license file from the checker and a callback that closes the application
 * context. It then passes verifyAndRun a callback that starts the queue handler. On bean
 * destruction, stop halts the handler.
 */
package com.jaldeza.delivery.deployer.worker.queue;

import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.queue.QueueHandler;
import com.jaldeza.delivery.deployer.configuration.DeployerCommonLicenseChecker;
import com.jaldeza.delivery.licensing.LicenseVerifier;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * This class verifies the license and starts and stops the queue handler that does the actual work on the queues.
 */
@Component
public class DefaultQueueManager {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultQueueManager.class);
    private static final String BUILD_VERSION = "TCD-build-version";
    private static final String LICENSE_PRODUCT_NAME = "Telmerex CD Deployer";

    @Autowired
    private ConfigurableApplicationContext context;

    @Autowired
    private QueueHandler queueHandler;

    @Autowired
    private DeployerCommonLicenseChecker licenseChecker;

    /**
     * Created here rather than injected, so each manager holds its own verifier instance.
     */
    private LicenseVerifier licenseVerifier = new LicenseVerifier();

    @PostConstruct
    public void init() throws ConfigurationException {
        // configure is called first so the verifier already holds the license file and the close
        // callback when verifyAndRun is handed the start callback.
        licenseVerifier.configure(
                licenseChecker.getLicenseFile(),
                LICENSE_PRODUCT_NAME,
                LICENSE_PRODUCT_NAME,
                BUILD_VERSION,
                () -> context.close());
        licenseVerifier.verifyAndRun(() -> {
            LOG.info("License is valid. Starting the Queue Handler.");
            queueHandler.start();
        });
        // Logged once verifyAndRun returns, whether or not the start callback ran.
        LOG.info("Deployer Engine queues started.");
    }

    @PreDestroy
    public void stop() {
        LOG.info("Stopping Deployer with Queue Handler.");
        queueHandler.stop();
    }
}
