/*
 * Stores binaries as files under a base directory, using each binary id as a path relative to it.
 * Every id-based call goes through getFilePath, which rejects ids that contain ".." or resolve
 * outside the base. put refuses empty input and then copies the stream to disk. The listing
 * methods see only entries one level deep. Single-file deletes report failure as false. Folder
 * removal walks the tree bottom-up and deletes each directory under a FileLockManager lock,
 * leaving non-empty directories in place. Two instances are equal when both id and base path
 * match.
 */
package com.jaldeza.delivery.deployer.binarystorage.filesystem;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.telmerex.concurrent.FileLockManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSBinaryStorage implements BinaryStorage {
    private static final Logger LOG = LoggerFactory.getLogger(FSBinaryStorage.class);

    private final String id;
    private final Path basePath;

    public FSBinaryStorage(String storageId, String storagePath) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(storageId), "Binary storage id can not be empty.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(storagePath), "Binary storage path can not be empty.");
        this.id = storageId;
        // The base path is kept as given and may be relative. getBasePath and getFilePath's
        // containment check make it absolute against the working directory at call time.
        this.basePath = Paths.get(storagePath);
    }

    public String getId() {
        return id;
    }

    /**
     * Null or empty ids and missing files give an empty Optional, while an id containing ".."
     * throws IllegalArgumentException from getFilePath. The returned stream is open, and the
     * caller must close it.
     */
    public Optional<InputStream> get(String binaryId) {
        if (Strings.isNullOrEmpty(binaryId)) {
            return Optional.empty();
        }
        Path filePath = getFilePath(binaryId);
        // The existence check and the open are separate steps. If the file disappears in between,
        // the IOException is logged at trace level and an empty Optional is returned.
        if (Files.exists(filePath)) {
            try {
                InputStream inputStream = Files.newInputStream(filePath);
                return Optional.ofNullable(inputStream);
            } catch (IOException e) {
                LOG.trace("Failed to read input stream from file {}.", binaryId, e);
            }
        }
        return Optional.empty();
    }

    /**
     * The File is used as given, without the base-directory checks that getFilePath applies to
     * ids.
     */
    public Optional<InputStream> get(File file) {
        if (file == null) {
            return Optional.empty();
        }

        if (Files.exists(file.toPath())) {
            try {
                InputStream inputStream = Files.newInputStream(file.toPath());
                return Optional.ofNullable(inputStream);
            } catch (IOException e) {
                LOG.trace("Failed to read input stream from file {}.", file.getAbsolutePath(), e);
            }
        }
        return Optional.empty();
    }

    public boolean contains(String binaryId) {
        // Short-circuiting keeps null ids away from getFilePath, which would throw
        // NullPointerException on them.
        return !Strings.isNullOrEmpty(binaryId) && Files.exists(getFilePath(binaryId));
    }

    /**
     * Only names of regular files directly under the base are returned; subdirectories and their
     * contents are not.
     */
    public Set<String> getBinaryIds() {
        return listFiles().collect(Collectors.toSet());
    }

    public Set<String> listFolder(String pathRelativeToBasePath) {
        // Returns both file and directory names. A missing or non-directory target gives an empty
        // set, and a null argument throws from getFilePath.
        return listFolder(getFilePath(pathRelativeToBasePath)).collect(Collectors.toSet());
    }

    public Set<String> getBinaryIds(Predicate<String> filter) {
        return listFiles().filter(filter).collect(Collectors.toSet());
    }

    /**
     * Saves the stream content to a file named binaryId under the storage base path.
     *
     * @param binaryId id of new binary to store in FileSystem
     * @param stream   stream to store to the file system as File with name binaryId
     */
    public boolean put(String binaryId, InputStream stream) {
        if (Strings.isNullOrEmpty(binaryId) || stream == null) {
            return false;
        }

        // The default pushback buffer holds one byte, exactly what the single unread below needs.
        PushbackInputStream content = new PushbackInputStream(stream);
        try {
            // Zero-length content is refused. The first byte is read ahead and put back.
            int first = content.read();
            if (first == -1) {
                LOG.error("Stream is empty.");
                return false;
            }
            content.unread(first);
        } catch (IOException e) {
            LOG.error("Could not read from InputStream.", e);
            return false;
        }

        // Ids with separators such as "a/b.bin" are allowed; streamToFile creates the missing
        // parent folders.
        Path path = getFilePath(binaryId);

        // The input stream is not closed here, so closing it stays with the caller.
        return streamToFile(path, content);
    }

    /**
     * Keeps going after a failure so that every id is tried, and returns false if any single
     * delete failed. An empty ids array returns true.
     */
    public boolean delete(String... ids) {
        boolean result = true;
        for (String idToRemove : ids) {
            if (!deleteBinary(idToRemove)) {
                result = false;
            }
        }
        return result;
    }

    public boolean clear() {
        boolean result = true;
        // Only top-level regular files are removed; subdirectories and their contents remain.
        for (String file : listFiles().collect(Collectors.toList())) {
            if (!deleteBinary(file)) {
                result = false;
            }
        }
        return result;
    }

    public String getBasePath() {
        return basePath.toAbsolutePath().toString();
    }

    @Override
    public Consumer<File> fileCleaner() {
        // Directories go through removeFolder; plain files are deleted directly, with their
        // absolute path used as the log label.
        return file -> {
            if (file.isDirectory()) {
                try {
                    removeFolder(file, true);
                } catch (IOException e) {
                    LOG.error("Unable to remove {}.", file.getAbsoluteFile(), e);
                }
            } else {
                deleteFile(file.getAbsoluteFile().toPath(), file.getAbsolutePath());
            }
        };
    }

    /**
     * A missing path or a non-directory returns at once. Errors from the walk are logged at warn
     * level rather than thrown.
     */
    public void removeFolder(File folder, boolean doLocking) throws IOException {
        Path rootPath = folder.toPath();
        if (!Files.exists(rootPath) || !Files.isDirectory(rootPath)) {
            return;
        }

        try {
            Files.walkFileTree(rootPath, new DeleteDirectoryVisitor());
        } catch (IOException e) {
            LOG.warn("An error removing empty directories within " + rootPath, e);
        }
    }

    private Path getFilePath(String other) {
        // Rejects any ".." substring, including harmless names like "a..b". The normalize check
        // then catches absolute ids: with root "/data/Binaries", id "/etc/x" resolves to "/etc/x",
        // fails startsWith and throws.
        if (other.contains("..")) {
            throw new IllegalArgumentException("Path is invalid: " + other);
        }
        Path root = basePath.toAbsolutePath().normalize();
        if (!root.resolve(other).normalize().startsWith(root)) {
            throw new IllegalArgumentException("Path is invalid: " + other);
        }
        // Built from the unnormalized base, so base "store" with id "x/y.bin" gives
        // "store/x/y.bin".
        return basePath.resolve(other);
    }

    private boolean streamToFile(Path path, InputStream stream) {
        try {
            // Creating the parent folders lets nested ids work. REPLACE_EXISTING overwrites any
            // binary already stored under the same id.
            if (!path.getParent().toFile().exists()) {
                Files.createDirectories(path.getParent());
            }
            Files.copy(stream, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOG.error("The file '" + path.toString() + "' could not be put to binary storage.", e);
            return false;
        }

        return true;
    }

    private boolean deleteBinary(String binaryId) {
        return deleteFile(getFilePath(binaryId), binaryId);
    }

    /**
     * A missing file returns false and is logged as an error, so deleting an already absent id
     * counts as a failure in delete and clear.
     */
    private boolean deleteFile(Path path, String binaryId) {
        boolean result = false;
        try {
            Files.delete(path);
            result = true;
        } catch (NoSuchFileException e) {
            LOG.error("Tried to remove non-existing file '{}'.", binaryId, e);
        } catch (IOException e) {
            LOG.error("Could not remove file '" + binaryId + "'.", e);
        }
        return result;
    }

    /**
     * An IOException, for example when the base directory does not exist, yields an empty stream
     * instead of an exception. The names are copied into a list before the directory stream
     * closes.
     */
    private Stream<String> listFiles() {
        List<String> files = new ArrayList<>();

        try (DirectoryStream
                     <Path> directoryStream = Files.newDirectoryStream(basePath)) {
            directoryStream.forEach(f -> {
                if (Files.isRegularFile(f)) {
                    files.add(f.getFileName().toString());
                }
            });
        } catch (IOException e) {
            LOG.error("Could not list contents for binary storage.", e);
            return Stream.empty();
        }

        return files.stream();
    }

    private Stream<String> listFolder(Path path) {
        // File.list returns null when the path is not a directory or cannot be read, which becomes
        // an empty stream.
        String[] names = new File(path.toUri()).list();
        return names == null ? Stream.empty() : Stream.of(names);
    }

    @Override
    public boolean equals(Object o) {
        // The superclass is Object, so this is an identity check.
        if (super.equals(o)) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FSBinaryStorage that = (FSBinaryStorage) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(basePath, that.basePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, basePath);
    }

    /**
     * Deletes every file, then after each directory's entries are done tries to remove that
     * directory, the walk's root included.
     */
    private static class DeleteDirectoryVisitor extends SimpleFileVisitor<Path> {

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            try {
                Files.delete(file);
            } catch (FileNotFoundException e) {
                LOG.debug("File {} is already removed", file.toString(), e);
            } catch (SecurityException | IOException e) {
                LOG.debug("Failed to remove file {}. Skip this subtree.", file.toString(), e);
                // Outside preVisitDirectory, SKIP_SUBTREE acts like CONTINUE. The walk moves on to
                // the next entry, and the containing directory is later kept because it is not
                // empty.
                return FileVisitResult.SKIP_SUBTREE;
            }

            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException ioe) throws IOException {
            // An error while reading a directory is rethrown. It ends the walk and is caught and
            // logged in removeFolder.
            if (ioe != null) {
                throw ioe;
            }

            // The lock covers only the delete and is released in finally, using the token returned
            // by lock.
            long lock = FileLockManager.getInstance().lock(dir.toFile());
            try {
                // deleteIfExists tolerates a directory that is already gone. A non-empty one
                // raises DirectoryNotEmptyException, which is logged while the walk continues.
                boolean result = Files.deleteIfExists(dir);
                LOG.debug("result = {}", result);
            } catch (DirectoryNotEmptyException e) {
                LOG.debug("Directory {} is not empty", dir, e);
            } finally {
                FileLockManager.getInstance().unlock(dir.toFile(), lock);
            }
            return FileVisitResult.CONTINUE;
        }
    }
}
