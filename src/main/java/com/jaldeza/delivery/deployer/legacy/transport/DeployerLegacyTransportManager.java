/*
 * Bootstraps the folder-based legacy transport once Spring has injected its dependencies. init
 * reads the deployer configuration and settles the RMI listener port, taking the injected property
 * first and the configuration second, then passes any port found to the RMI socket factory. It
 * then reads the LegacyTransport flag; when it is true, it builds a LegacyTransportHandler over
 * the binary storage directory, using the injected queue provider and storage selector, and starts
 * its watcher.
 */
package com.jaldeza.delivery.deployer.legacy.transport;

import com.google.common.base.Strings;
import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.utils.ConfigurationPropertyUtils;
import com.jaldeza.delivery.configuration.utils.ConfigurationUtils;
import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;
import com.jaldeza.delivery.deployer.api.queue.DeployerQueue;
import com.jaldeza.delivery.deployer.api.queue.QueueProvider;
import com.jaldeza.delivery.deployer.configuration.DeployerConfigurationLoader;
import com.telmerex.util.TelmerexRMISocketFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DeployerLegacyTransportManager {
    private static final Logger LOG = LoggerFactory.getLogger(DeployerLegacyTransportManager.class);

    private static final String CONFIG_RMI_CHANNEL = "RMIChannel";
    private static final String CONFIG_RMI_PORT = "ListenerPort";

    @Autowired
    private DeployerConfigurationLoader configurationLoader;
    @Autowired
    private QueueProvider<DeployerQueue> queueProvider;
    @Autowired
    private StorageSelector storageSelector;
    /**
     * Defaults to empty when the property is absent, so init falls back to ListenerPort under the
     * RMIChannel configuration; a non-empty property always wins.
     */
    @Value("${rmiListenerPort:}")
    private String rmiPort;

    @PostConstruct
    public void init() throws ConfigurationException {
        // A null configuration fails this bean's initialisation with a NullPointerException
        // carrying this message.
        Configuration configuration = Objects.requireNonNull(configurationLoader.getConfiguration(), "Configuration could not be read.");
        if (Strings.isNullOrEmpty(rmiPort)) {
            Configuration rmiConfig = configuration.getConfiguration(CONFIG_RMI_CHANNEL);
            if (rmiConfig != null) {
                Optional<com.jaldeza.delivery.configuration.Value> rmiPortOption = ConfigurationUtils.getValue(rmiConfig, CONFIG_RMI_PORT);
                if (rmiPortOption.isPresent()) {
                    rmiPort = rmiPortOption.get().asString();
                }
            }
        }
        // Checked again because the fallback may still leave the port empty, in which case the
        // socket factory is not touched.
        if (!Strings.isNullOrEmpty(rmiPort)) {
            LOG.info("RMIChannel configuration was found. The RMI port is '{}'.", rmiPort);
            TelmerexRMISocketFactory.setRMIChannelListener(rmiPort);
        }
        // Nothing starts when the LegacyTransport value is missing or false.
        ConfigurationUtils.getValue(configuration, "LegacyTransport").ifPresent(x -> {
            runLegacyTransport(x.asBoolean(), configuration);
        });

    }

    /**
     * Starts a handler only when shouldRun is true and the BinaryStorage Path exists on disk; a
     * missing BinaryStorage section leaves path null and the method returns quietly.
     */
    private void runLegacyTransport(boolean shouldRun, Configuration configuration) {
        if (shouldRun) {
            try {
                Configuration storageConfig = configuration.getConfiguration("BinaryStorage");
                Path path = null;
                if (storageConfig != null) {
                    String location = ConfigurationPropertyUtils.getStringProperty(storageConfig, "Path").orElse("");
                    path = Paths.get(location);
                }
                if (path != null && Files.exists(path)) {
                    File directory = path.toFile();
                    LegacyTransportHandler legacyTransport = new LegacyTransportHandler(directory, queueProvider, storageSelector);
                    legacyTransport.start();
                }
            } catch (ConfigurationException | IOException e) {
                LOG.error("Unable to start legacy transport.", e);
            }
        }
    }
}
