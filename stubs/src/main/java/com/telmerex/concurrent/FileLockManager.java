package com.telmerex.concurrent;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.StampedLock;

/**
 * Stand-in for the maker's concurrency library: an in-process write lock per file, keyed by its
 * canonical path.
 */
public final class FileLockManager {
    private static final FileLockManager INSTANCE = new FileLockManager();

    private final Map<String, StampedLock> locks = new ConcurrentHashMap<>();

    private FileLockManager() {
    }

    public static FileLockManager getInstance() {
        return INSTANCE;
    }

    public long lock(File file) {
        return locks.computeIfAbsent(key(file), k -> new StampedLock()).writeLock();
    }

    public void unlock(File file, long stamp) {
        StampedLock lock = locks.get(key(file));
        if (lock != null) {
            lock.unlockWrite(stamp);
        }
    }

    private static String key(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
