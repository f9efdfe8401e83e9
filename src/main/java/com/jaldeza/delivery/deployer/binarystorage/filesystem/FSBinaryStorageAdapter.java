/*
 * Builds the filesystem-backed storage from configuration. It reads the "Id" value and the "Path"
 * property and passes the path through VariableResolverUtil. It then appends a "Binaries"
 * subfolder, creates that directory and checks read and write access before constructing
 * FSBinaryStorage. It is registered under adapter id "FileSystem", the value the selector compares
 * against. getBinaryStorage returns null until configure succeeds, and each successful configure
 * replaces the storage instance. @DependsOn makes Spring create the binaryStorageSelector bean
 * first.
 */
package com.jaldeza.delivery.deployer.binarystorage.filesystem;

import com.google.common.base.Preconditions;
import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.utils.ConfigurationPropertyUtils;
import com.jaldeza.delivery.configuration.utils.ConfigurationUtils;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorageAdapter;
import com.jaldeza.delivery.deployer.api.queue.annotations.AdapterId;
import com.telmerex.configuration.VariableResolverUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@AdapterId("FileSystem")
@Component
@DependsOn("binaryStorageSelector")
public class FSBinaryStorageAdapter
        implements BinaryStorageAdapter<FSBinaryStorage> {
    private static final Logger LOG = LoggerFactory.getLogger(FSBinaryStorageAdapter.class);
    private static final String CONFIG_VALUE_ID = "Id";
    private static final String PROPERTY_NAME_PATH = "Path";
    private static final String STORAGE_SUBFOLDER = "Binaries";

    private FSBinaryStorage fsBinaryStorage;
    private String binaryStorageId;
    private String binaryStoragePath;

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        // A null configuration raises IllegalStateException rather than NullPointerException.
        Preconditions.checkState(configuration != null, "Binary Storage config is not provided.");
        setup(configuration);
        // Runs only after setup has passed every check. A failed setup keeps the previous storage
        // instance, although the id and path fields may already be overwritten.
        fsBinaryStorage = new FSBinaryStorage(binaryStorageId, binaryStoragePath);
    }

    @Override
    public FSBinaryStorage getBinaryStorage() {
        return fsBinaryStorage;
    }

    private void setup(Configuration configuration) throws ConfigurationException {
        binaryStorageId = ConfigurationUtils.getNonEmptyString(
                configuration, CONFIG_VALUE_ID,
                "Binary Storage id not found."
        );
        String pathProperty = ConfigurationPropertyUtils.getNonEmptyStringProperty(configuration,
                PROPERTY_NAME_PATH, "Binary Storage path configuration not properly set."
        );
        String resolvedPathProperty = VariableResolverUtil.resolveValue(pathProperty);
        Path path;
        try {
            // A Path of "/var/data" gives "/var/data/Binaries". Strings the filesystem cannot
            // represent raise InvalidPathException, which is turned into ConfigurationException.
            path = Paths.get(resolvedPathProperty, STORAGE_SUBFOLDER);
            binaryStoragePath = path.toString();
        } catch (InvalidPathException e) {
            LOG.error("Invalid storage path {}. ", resolvedPathProperty, e);
            throw new ConfigurationException("Path configuration for Binary Storage must be correct." );
        }

        try {
            // Succeeds when the directory already exists, but throws if the path exists as a
            // regular file.
            Files.createDirectories(path);
        } catch (IOException | SecurityException | UnsupportedOperationException e) {
            throw new ConfigurationException("Binary Storage directory does not exist and could not be created", e);
        }
        // Access is checked for the running process, on the Binaries folder itself.
        if (!Files.isWritable(path) || !Files.isReadable(path)) {
            throw new ConfigurationException("Path configuration for Binary Storage must be directory with read and write access.");
        }
    }
}
