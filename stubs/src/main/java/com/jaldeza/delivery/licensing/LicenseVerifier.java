package com.jaldeza.delivery.licensing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's licence verifier, a separate library that is not part of this code
 * base. It holds no licence and knows no key, so it refuses every product: isProductEnabled()
 * is false and verifyAndRun logs the refusal and runs neither the action nor the callback given
 * for an invalid licence.
 */
public class LicenseVerifier {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseVerifier.class);

    private String licenseFile;
    private String productName;

    public void configure(String licenseFile, String productName, String licenseProductName,
                          String buildVersionProperty, Runnable onInvalidLicense) {
        this.licenseFile = licenseFile;
        this.productName = productName;
    }

    public boolean isProductEnabled() {
        return false;
    }

    public void verifyAndRun(Runnable action) {
        LOG.error("No valid licence for '{}' (licence file: {}). The licensed part is not started.",
                productName, licenseFile);
    }
}
