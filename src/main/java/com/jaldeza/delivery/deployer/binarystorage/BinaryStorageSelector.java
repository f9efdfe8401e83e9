/*
 * Picks, from the Spring-injected BinaryStorageAdapter beans, the one whose @AdapterId value
 * equals the configuration's "Adapter" string, then hands that same configuration on to it. The
 * chosen adapter is kept in activeAdapter, and getBinaryStorage delegates every call to it.
 * configure must succeed before getBinaryStorage is used, because activeAdapter stays null until a
 * match is found.
 */
package com.jaldeza.delivery.deployer.binarystorage;

import com.google.common.base.Preconditions;
import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.utils.ConfigurationUtils;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorageAdapter;
import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;
import com.jaldeza.delivery.deployer.api.queue.annotations.AdapterId;
import com.jaldeza.delivery.deployer.api.util.AnnotationUtil;
import com.jaldeza.delivery.deployer.configuration.ConfigurationHolder;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
class BinaryStorageSelector extends ConfigurationHolder implements StorageSelector {

    private static final String CONFIGURATION_PATH = "BinaryStorage";

    @Autowired
    private List<BinaryStorageAdapter> adapters;

    private BinaryStorageAdapter activeAdapter;

    @Override
    protected String getConfigurationPath() {
        return CONFIGURATION_PATH;
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        Preconditions.checkNotNull(configuration, "Configuration for binary storage is not provided.");

        String adapterId = ConfigurationUtils.getNonEmptyString(configuration,
                "Adapter",
                "Configuration for binary storage is invalid: adapter id is not provided.");

        // Reset before the search so a failed reconfiguration does not leave an earlier adapter
        // active. The labelled block exits at the first match, so when two adapters share an id,
        // the earlier one in the injected list wins.
        activeAdapter = null;
        search:
        {
            // A null or empty adapter list leaves activeAdapter null, which ends in the exception
            // below.
            if (!CollectionUtils.isEmpty(adapters)) {
                for (BinaryStorageAdapter item : adapters) {
                    if (isIdMatching(adapterId, item)) {
                        activeAdapter = item;
                        break search;
                    }
                }
            }
        }


        if (activeAdapter == null) {
            throw new ConfigurationException(
                    String.format("Configuration for binary storage is invalid: Suitable adapter with Id '%s' could not be found.", adapterId)
            );
        }

        // The full configuration, including the "Adapter" key, is passed on unchanged.
        activeAdapter.configure(configuration);
    }


    private boolean isIdMatching(String adapterId, BinaryStorageAdapter item) {
        // Adapters without an @AdapterId annotation never match. The comparison is exact and
        // case-sensitive, so "FileSystem" does not match "filesystem".
        Optional<AdapterId> adapterClassId = AnnotationUtil.getAnnotationSafely(item.getClass(), AdapterId.class);

        return adapterClassId.isPresent() && adapterId.equals(adapterClassId.get().value());
    }

    @Override
    public BinaryStorage getBinaryStorage() {
        // Throws NullPointerException if configure has not completed successfully.
        return activeAdapter.getBinaryStorage();
    }
}
