/*
 * Active only under the Spring "search" profile, this component reports one license feature for
 * the deployer's search side. The feature's name, host user, vendor text and manifest version are
 * set once in the constructor, and the same list is returned on every call.
 */
package com.jaldeza.delivery.licensing;

import com.jaldeza.delivery.licensing.api.EmsFeatureName;
import com.jaldeza.delivery.licensing.api.LicenseCapability;
import com.jaldeza.delivery.licensing.api.LicensedFeature;

import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("search")
@Component
public class SearchLicenseCapability implements LicenseCapability {

    private final List<LicensedFeature> feature;

    public SearchLicenseCapability() {

        final LicensedFeature searchFeature = new LicensedFeature();
        searchFeature.setName(EmsFeatureName.TCD_BASE_INFO.getFeatureName());
        searchFeature.setUser(LicenseUtil.getCanonicalHostName());
        searchFeature.setVendorData("Deployer Search feature");
        searchFeature.setVersionFromManifest(getClass());

        // The singleton list cannot be resized, so callers of getFeatures cannot add or remove
        // features.
        feature = Collections.singletonList(searchFeature);
    }

    @Override
    public List<LicensedFeature> getFeatures() {
        return feature;
    }
}
