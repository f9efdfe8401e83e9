/*
 * Spring-managed factory, registered under the adapter id "RedisBlobStorage", that reads a
 * configuration and builds one RedisBinaryStorage from it. The configuration's Id is required, and
 * so is its Host property. Port and Timeout fall back to 6379 and 10000, and a Password may be
 * given as "encrypted:" followed by ciphertext. configure must run before getBinaryStorage, which
 * otherwise returns null.
 */
package com.jaldeza.delivery.deployer.binarystorage.redis;

import com.google.common.base.Preconditions;
import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.utils.ConfigurationPropertyUtils;
import com.jaldeza.delivery.configuration.utils.ConfigurationUtils;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorageAdapter;
import com.jaldeza.delivery.deployer.api.queue.annotations.AdapterId;
import com.telmerex.crypto.Crypto;

import java.security.GeneralSecurityException;
import java.util.Optional;

import org.springframework.stereotype.Component;

@AdapterId("RedisBlobStorage")
@Component
public class RedisBinaryStorageAdapter implements BinaryStorageAdapter<RedisBinaryStorage> {

    private static final long DEFAULT_REDIS_PORT = 6379L;
    private static final long DEFAULT_REDIS_TIMEOUT = 10000L;

    private static final String CONFIG_VALUE_ID = "Id";
    
    private static final String PROPERTY_HOST = "Host";
    private static final String PROPERTY_PASSWORD = "Password";
    private static final String PROPERTY_PORT = "Port";
    private static final String PROPERTY_TIMEOUT = "Timeout";
    
    private static final String ENCRYPTED_PREFIX = "encrypted:";


    private final Crypto crypto = new Crypto();
    private RedisBinaryStorage redisBinaryStorage;

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {

        Preconditions.checkState(configuration != null, "Binary Storage config is not provided.");

        String storageId = ConfigurationUtils.getNonEmptyString(configuration, CONFIG_VALUE_ID, "Binary Storage id not found.");

        String host = ConfigurationPropertyUtils.getNonEmptyStringProperty(configuration, PROPERTY_HOST, "Redis Binary Storage host property is not properly set.");
        
        Optional<String> password = ConfigurationPropertyUtils.getStringProperty(configuration, PROPERTY_PASSWORD);

        // Configured values are read as long and narrowed to int with intValue.
        int port = ConfigurationPropertyUtils.getLongProperty(configuration, PROPERTY_PORT).orElse(DEFAULT_REDIS_PORT).intValue();
        
        int timeout = ConfigurationPropertyUtils.getLongProperty(configuration, PROPERTY_TIMEOUT).orElse(DEFAULT_REDIS_TIMEOUT).intValue();

        // A missing password becomes "", which decrypt returns unchanged and the client then
        // treats as connecting without authentication.
        redisBinaryStorage = new RedisBinaryStorage(storageId, host, port, decrypt(password.orElse("")), timeout);
    }

    @Override
    public RedisBinaryStorage getBinaryStorage() {
        return redisBinaryStorage;
    }

    protected String decrypt(final String item) throws ConfigurationException {
        // A value of exactly "encrypted:" with nothing after it is not decrypted and is returned
        // as it is, prefix included.
        if (item != null && item.startsWith(ENCRYPTED_PREFIX) && item.length() > ENCRYPTED_PREFIX.length()) {
            String encryptedItem = item.substring(ENCRYPTED_PREFIX.length());
            try {
                return crypto.decrypt(encryptedItem);
            } catch (GeneralSecurityException e) {
                // A decryption failure is reported as a configuration error, so configure fails
                // and no storage is created.
                throw new ConfigurationException("Could not decrypt attribute", e);
            }
        }
        return item;
    }

}
