package com.telmerex.deployer;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorageBase;

/**
 * The storage a transformer reads the items of the current package from and writes transformed
 * items to.
 */
public class TransformerStorage {

    private final BinaryStorageBase binaryStorage;

    public TransformerStorage(BinaryStorageBase binaryStorage) {
        this.binaryStorage = binaryStorage;
    }

    public BinaryStorageBase getBinaryStorage() {
        return binaryStorage;
    }
}
