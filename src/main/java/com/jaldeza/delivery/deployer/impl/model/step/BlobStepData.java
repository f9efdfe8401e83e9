/*
 * Step data whose value is a binary stream, either supplied directly or loaded lazily from
 * BinaryStorage on the first getValue call. The isInitialized flag records that the stream has
 * been resolved, so each object queries storage at most once.
 */
package com.jaldeza.delivery.deployer.impl.model.step;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.DataType;

import java.io.InputStream;
import java.util.Objects;

public class BlobStepData extends BaseStepData<InputStream> {
    private InputStream content;
    private BinaryStorage binaryStorage;
    private boolean isInitialized;
    private String binaryPath;

    public BlobStepData(InputStream content) {
        this.isInitialized = true;
        this.content = content;
    }

    public BlobStepData(BinaryStorage binaryStorage, String binaryPath)
    {
        this.binaryStorage = Objects.requireNonNull(binaryStorage);
        this.binaryPath = Objects.requireNonNull(binaryPath);
    }

    @Override
    public InputStream getValue() {
        if (isInitialized)
        {
            return content;
        }
        if (binaryStorage != null && binaryPath != null)
        {
            // An empty result from storage leaves content null, but the flag is still set, so
            // later calls return null without asking storage again.
            content = binaryStorage.get(binaryPath).orElse(null);
            isInitialized = true;
        }
        return content;
    }

    public DataType getDataType() {
        return DataType.BLOB;
    }
}
