/*
 * Marks a path as taken by creating a one-byte file there. An OS file-channel lock is held only
 * while that file is checked and written. acquire fails if the file already exists, if another
 * holder has the channel lock, or if the file is not empty. release deletes the file only when
 * this instance acquired it, so the file's existence, not a held FileLock, is what other callers
 * observe.
 */
package com.jaldeza.delivery.deployer.binarystorage.filesystem;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePathLock {
    private static final Logger LOG = LoggerFactory.getLogger(FilePathLock.class);

    private final Path lockPath;
    private boolean acquired;

    public FilePathLock(Path lockPath) {
        this.lockPath = Objects.requireNonNull(lockPath, "Lock path is null");
    }

    /**
     * Attempts to lock the file at the lock path.
     *
     * @return true if the lock was acquired, otherwise false
     */
    public boolean acquire() {
        // An existing file is treated as held by someone else.
        if (Files.exists(lockPath)) return false;

        try (RandomAccessFile raf = new RandomAccessFile(lockPath.toFile(), "rw")) {
            acquired = lockFileChannel(raf);
            return acquired;
        } catch (IOException | OverlappingFileLockException e) {
            LOG.info("Lock for file '{}' has failed. Execution may normally continue.", lockPath, e);
            return false;
        }
    }

    private boolean lockFileChannel(RandomAccessFile raf) throws IOException {
        FileChannel channel = raf.getChannel();

        FileLock lock = channel.tryLock();
        if (lock != null) {
            try {
                // A zero size means the file is newly created or empty. Writing one byte makes it
                // non-empty, so a competitor that gets the channel lock afterwards sees size 1 and
                // returns false.
                if (channel.size() == 0) {
                    channel.write(ByteBuffer.allocate(1));
                    return true;
                }
            } finally {
                // The channel lock and file are released in finally on every path, so nothing
                // stays locked after acquire returns. The later close by try-with-resources has no
                // further effect.
                if (lock.isValid()) {
                    lock.release();
                }
                raf.close();
            }
        } else {
            LOG.debug("Lock for file '{}' could not be acquired. Execution may normally continue.", lockPath);
        }
        return false;
    }

    public boolean release() {
        if (acquired) {
            try {
                // Ownership is cleared before deleting, so a failed delete still ends it and
                // returns false. A second release also returns false.
                acquired = false;
                Files.delete(lockPath);
                return true;
            } catch (IOException e) {
                LOG.error("Could not remove file " + lockPath + ".", e);
            }
        }
        return false;
    }
}
