/*
 * Checks at startup that the deployer product is enabled by its license. getLicenseFile reads the
 * optional License/Path value from the loaded deployer configuration, and checkEnabled hands that
 * path, the product names and a build-version property name to a new LicenseVerifier. A disabled
 * product is reported as a ConfigurationException.
 */
package com.jaldeza.delivery.deployer.configuration;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.Value;
import com.jaldeza.delivery.configuration.utils.ConfigurationUtils;
import com.jaldeza.delivery.licensing.LicenseVerifier;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DeployerCommonLicenseChecker {
    private static final Logger LOG = LoggerFactory.getLogger(DeployerCommonLicenseChecker.class);
    private static final String LICENSE_CONFIG_NAME = "License";
    private static final String BUILD_VERSION = "TCD-build-version";
    private static final String PRODUCT_NAME = "Telmerex CD Deployer";
    private static final String LICENSE_PRODUCT_NAME = "Telmerex CD Deployer";

    @Autowired
    private DeployerConfigurationLoader configurationLoader;
    @Autowired
    private ConfigurableApplicationContext context;

    /**
     * Returns the Path value of the License section, or null when the section or the value is
     * absent or the section cannot be read. A null root configuration fails at once with a
     * NullPointerException carrying the given message.
     */
    public String getLicenseFile() {
        Configuration configuration = Objects.requireNonNull(configurationLoader.getConfiguration(), "Configuration could not be read.");
        String licenseFileName = null;
        try {
            final Configuration licenseConfig = configuration.getConfiguration(LICENSE_CONFIG_NAME);
            if (licenseConfig != null) {
                LOG.info("License configuration found, getting the path");
                final Optional<Value> licensePathOpt = ConfigurationUtils.getValue(licenseConfig, "Path");
                if (licensePathOpt.isPresent()) {
                    licenseFileName = licensePathOpt.get().asString();
                }
            }
        } catch (ConfigurationException e) {
            LOG.error("Could not read '{}' configuration section, using default value.", LICENSE_CONFIG_NAME, e);
        }
        return licenseFileName;
    }

    public void checkEnabled() throws ConfigurationException {
        // The runnable given to the verifier closes the Spring application context.
        checkEnabled(PRODUCT_NAME, LICENSE_PRODUCT_NAME, BUILD_VERSION, () -> context.close());
    }

    /**
     * Creates a new verifier on every call, so no license state is kept between checks; the
     * license path is read afresh from configuration each time.
     */
    public void checkEnabled(String productName, String licenseProductName, String buildVersionProperty, Runnable runnable) throws ConfigurationException {
        LicenseVerifier licenseVerifier = new LicenseVerifier();
        licenseVerifier.configure(getLicenseFile(), productName, licenseProductName, buildVersionProperty, runnable);
        if (!licenseVerifier.isProductEnabled()) {
            throw new ConfigurationException("Product is not enabled. Check your license.");
        }
    }
}
