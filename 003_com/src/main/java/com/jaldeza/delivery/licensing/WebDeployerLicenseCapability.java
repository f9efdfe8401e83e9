/*
 * This component reports one license feature for the deployer's web extension. It has no profile
 * restriction, unlike the search variant. Its feature list is built once in the constructor and
 * handed back unchanged on each call.
 */
package com.jaldeza.delivery.licensing;

import com.jaldeza.delivery.licensing.api.EmsFeatureName;
import com.jaldeza.delivery.licensing.api.LicenseCapability;
import com.jaldeza.delivery.licensing.api.LicensedFeature;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class WebDeployerLicenseCapability implements LicenseCapability {

    private final List<LicensedFeature> features;

    public WebDeployerLicenseCapability() {

        final LicensedFeature licensedFeature = new LicensedFeature();
        licensedFeature.setUser(LicenseUtil.getCanonicalHostName());
        licensedFeature.setName(EmsFeatureName.TCD_BASE_INFO.getFeatureName());
        licensedFeature.setVendorData("Deployer Web extension");
        licensedFeature.setVersionFromManifest(getClass());

        // Stored as an immutable one-element list, so callers cannot alter the reported feature
        // set.
        this.features = Collections.singletonList(licensedFeature);

    }

    @Override
    public List<LicensedFeature> getFeatures() {
        return features;
    }
}
