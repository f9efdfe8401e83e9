/*
 * Turns zip files dropped into a watched directory into queued commands. A LegacyTransportWatcher
 * polls the directory on one daemon thread and calls onFileFound for each file it selects. The
 * name is parsed into an execution id and a verb, a lock file is taken, the file is moved into
 * binary storage and a JSONCommand is enqueued; a failed enqueue deletes the stored file again.
 * start and close create and tear down the watcher thread.
 */
package com.jaldeza.delivery.deployer.legacy.transport;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;
import com.jaldeza.delivery.deployer.api.model.Command;
import com.jaldeza.delivery.deployer.api.queue.DeployerQueue;
import com.jaldeza.delivery.deployer.api.queue.QueueProvider;
import com.jaldeza.delivery.deployer.api.queue.QueueUtil;
import com.jaldeza.delivery.deployer.binarystorage.filesystem.FilePathLock;
import com.jaldeza.delivery.deployer.impl.model.JSONCommand;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyTransportHandler implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(LegacyTransportHandler.class);
    //Uploaded file names have the format: <executionId>.<verb>.<extension>
    //E.g.: tcm_11-222.Deploy.zip
    private static final Pattern FILENAME_PATTERN = Pattern.compile("(?<executionId>.+?)\\.(?<verb>[a-zA-Z]+?)\\.[a-zA-Z]+", Pattern.CASE_INSENSITIVE);
    /**
     * Daemon threads keep a running watcher from holding the JVM open at shutdown.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactoryBuilder().setNameFormat("LegacyTransport-%d").setDaemon(true).build();
    private static final String LOCK_NAME_PATTERN = "%s.lock";
    /**
     * Milliseconds the watcher sleeps between directory scans.
     */
    private static final int CHECK_INTERVAL = 500; // 500 millisec
    private static final int EXECUTOR_TIMEOUT = 5; // 5 secs
    private final QueueProvider<DeployerQueue> queueProvider;
    private final LegacyTransportWatcher watcher;
    private final BinaryStorage binaryStorage;
    private final File directory;
    private ExecutorService watcherExecutor;
    private Future<?> watcherFuture;

    public LegacyTransportHandler(File directory, QueueProvider<DeployerQueue> queueProvider, StorageSelector storageSelector) throws ConfigurationException, IOException {
        // Also rejects a path that exists but is a plain file, since the watcher lists its
        // contents.
        Preconditions.checkArgument(directory != null && directory.exists() && directory.isDirectory(), "Directory to watch is not specified.");
        Preconditions.checkArgument(queueProvider != null, "Queue provider is not specified.");
        Preconditions.checkArgument(storageSelector != null, "Storage selector is not specified.");
        this.directory = directory;
        this.queueProvider = queueProvider;
        // onFileFound runs on the watcher's thread, once per file selected in a scan.
        this.watcher = new LegacyTransportWatcher(directory, this::onFileFound, CHECK_INTERVAL);
        this.binaryStorage = storageSelector.getBinaryStorage();
    }

    /**
     * Returns false without creating an executor when the watcher already reports running; that
     * flag is set by the watcher thread itself once it begins.
     */
    public boolean start() throws IOException {
        if (!watcher.isRunning()) {
            // One thread and a SynchronousQueue: the pool holds only the watcher task and keeps no
            // backlog for further submissions.
            watcherExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new SynchronousQueue<>(), THREAD_FACTORY);
            watcherFuture = watcherExecutor.submit(watcher);
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        if (watcher.isRunning()) {
            watcher.stop();
            // stop alone would take effect only after the current sleep; cancel(true) interrupts
            // the thread so the watcher's sleep throws and its loop ends at once.
            watcherFuture.cancel(true);
            watcherExecutor.shutdownNow();
            try {
                watcherExecutor.awaitTermination(EXECUTOR_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOG.error("Failed to release watcher executor", e);
                // Restore interrupted state...
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Event handler for file found.
     */
    private void onFileFound(File file) {
        LOG.debug("Processing path {}.", file);

        String fileName = file.getName();
        Matcher matcher = FILENAME_PATTERN.matcher(fileName);
        // find, not matches, so the pattern need only occur in the name; e.g.
        // tcm_11-222.Deploy.zip gives executionId tcm_11-222 and verb Deploy.
        if (!matcher.find()) {
            LOG.error("Could not parse the uploaded file name: {}.", fileName);
            return;
        }
        // The lock file sits beside the package, e.g. tcm_11-222.Deploy.zip.lock; when it cannot
        // be acquired the file is skipped for this scan.
        String lockFileName = String.format(LOCK_NAME_PATTERN, fileName);
        Path lockPath = directory.toPath().resolve(lockFileName);
        FilePathLock pathLock = new FilePathLock(lockPath);
        if (pathLock.acquire()) {
            try {
                String verb = matcher.group("verb");
                // Every tcm_ occurrence becomes tcm:, so tcm_11-222 is enqueued as tcm:11-222.
                String executionId = matcher.group("executionId").replace("tcm_", "tcm:");
                processFile(file, verb, executionId);
            } finally {
                // Released in finally so that a failing move or enqueue does not leave the lock
                // held.
                pathLock.release();
            }
        } else {
            LOG.debug("Could not acquire lock on file: {} skipping processing", lockPath);
        }
    }

    private void processFile(File file, String verb, String executionId) {
        // The command is built only after the move succeeds, so a queued command always follows a
        // file already in storage.
        if (moveToStorage(file)) {
            JSONCommand cmd = new JSONCommand(executionId, Collections.singleton(verb), "TelmerexBootstrap", Collections.singleton(executionId));
            // A failed enqueue undoes the move by deleting the stored copy by name, so storage
            // keeps no package without a queued execution.
            if (!enqueue(cmd)) {
                LOG.error("Could not enqueue package - capacity exceeded.");
                //Delete file from the binary storage as corresponding execution has not been added to the queue.
                binaryStorage.delete(file.getName());
            }
        } else {
            LOG.error("Could not move file to binary storage. {}", file);
        }

    }

    private boolean moveToStorage(File file) {
        try {
            // The file keeps its own name under the storage base path, which is why the rollback
            // can delete it by name alone.
            binaryStorage.move(file.toPath(), Paths.get(binaryStorage.getBasePath(), file.getName()));
            return true;
        } catch (IOException e) {
            LOG.error("Exception while moving file.", e);
            return false;
        }
    }

    private boolean enqueue(Command command) {
        return QueueUtil.enqueue(queueProvider, command);
    }
}
