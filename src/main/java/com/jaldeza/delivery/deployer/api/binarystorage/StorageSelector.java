package com.jaldeza.delivery.deployer.api.binarystorage;

/**
 * Implementations of this interface serve the sole purpose of
 * hiding the {@link BinaryStorage} from general consumers,
 * forcing them to explicitly retrieve the {@link BinaryStorage}
 * using {@link BinaryStorageAdapter#getBinaryStorage()}.
 */
@FunctionalInterface
public interface StorageSelector {
    /**
     * @return the BinaryStorage directly from the BinaryStorageAdapter
     */
    BinaryStorage getBinaryStorage();
}
