/*
 * Takes a configuration and exposes a binary storage of type T, a subtype of BinaryStorage.
 */
package com.jaldeza.delivery.deployer.api.binarystorage;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

public interface BinaryStorageAdapter<T extends BinaryStorage> {
    void configure(Configuration configuration) throws ConfigurationException;
    T getBinaryStorage();
}
