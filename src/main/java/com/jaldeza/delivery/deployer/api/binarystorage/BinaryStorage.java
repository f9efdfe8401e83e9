package com.jaldeza.delivery.deployer.api.binarystorage;

import com.telmerex.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Stores and retrieves binary data used during deployment.
 * Data is stored under string keys, which can be used
 * to reference the data (for example, from HTTP headers).
 *
 * <p>
 *     There may be multiple implementations of this interface,
 *     which can be implemented in any manner, applying whatever
 *     storage mechanism is most appropriate to the environment.
 *     For example, content may be stored in a database, in a file
 *     system, or even generated upon request.
 *     The only requirement is that this interface be implemented.
 * </p>
 *
 * <p>
 *     This interface is thread safe. All Implementations must
 *     support concurrent access by multiple threads.
 * </p>
 */
public interface BinaryStorage extends BinaryStorageBase {
    /**
     * @return the ID under which the storage is registered in the Deployer
     */
    String getId();


    Optional<InputStream> get(String id);

    Set<String> getBinaryIds();
    Set<String> listFolder(String folderPath);

    Set<String> getBinaryIds(Predicate<String> keyFilter);

    boolean delete(String... binaryIds);

    boolean clear();
    String getBasePath();
    Consumer<File> fileCleaner();
    /**
     * Plain file-system move with no copy options, so it fails with FileAlreadyExistsException
     * when the target exists. Implementations on other media can override it.
     */
    default void move(Path source, Path target) throws IOException {
        Files.move(source, target);
    }
    void removeFolder(File folder, boolean throwException) throws IOException;
    /**
     * Extracts the archive into the output folder on the local file system through ZipUtils.
     */
    default void unzip(File zipFile, File outputFolder) throws IOException {
        ZipUtils.unzip(zipFile, outputFolder);
    }

    /**
     * Returns false instead of throwing when the rename fails, so callers must check the result.
     */
    default boolean renameTo(File source, File target) {
        return source.renameTo(target);
    }

    /**
     * Resolves a location of this storage to one the local file system can open. Locations built
     * from the file system are already resolved and come back unchanged.
     */
    default URI getResolvedUri(URI uri) {
        return uri;
    }
}
