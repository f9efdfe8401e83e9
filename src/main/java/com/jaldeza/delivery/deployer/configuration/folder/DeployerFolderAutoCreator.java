/*
 * Creates the binary storage folder once at startup. Spring registers this bean only when
 * NonLegacyConfigConditional matches, then injects the deployer configuration loader and calls
 * init. That reads the Path value of the BinaryStorage section and resolves its variables. It
 * falls back to a platform default if a placeholder survives, and then creates the folder.
 */
package com.jaldeza.delivery.deployer.configuration.folder;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.utils.ConfigurationPropertyUtils;
import com.jaldeza.delivery.deployer.configuration.DeployerConfigurationLoader;
import com.telmerex.configuration.VariableResolverUtil;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(NonLegacyConfigConditional.class)
public class DeployerFolderAutoCreator extends AbstractFolderAutoCreator {

    private static final Logger LOG = LoggerFactory.getLogger(DeployerFolderAutoCreator.class);
    private static final String BINARY_FOLDER_PATH = "Path";

    @Autowired
    @Qualifier("deployerConfigurationLoader")
    private DeployerConfigurationLoader loader;

    /**
     * Runs after the loader field is injected. A ConfigurationException or IOException thrown here
     * propagates and fails creation of this bean.
     */
    @PostConstruct
    public void init() throws ConfigurationException, IOException {
        LOG.trace("Initializing folders auto-creation");

        createBinaryFolder();
    }

    private void createBinaryFolder() throws ConfigurationException, IOException {
        Configuration configuration = loader.getConfiguration().getConfiguration("BinaryStorage");
        Optional<String> binaryPathOpt = ConfigurationPropertyUtils.getStringProperty(configuration, BINARY_FOLDER_PATH);
        // The Path property is optional: when it is absent nothing is created and only an info
        // message is logged.
        if(binaryPathOpt.isPresent()) {
            String binaryPath = VariableResolverUtil.resolveValue(binaryPathOpt.get());
            // Order matters: variables are resolved first, so only a placeholder that resolution
            // left in place triggers the default path.
            binaryPath = validateDefaultBinary(binaryPath);
            createDirectory(binaryPath);
        } else{
            LOG.info("For File System based binary storage Path property is required.");
        }
    }
}
