/*
 * Scans one queue directory in a loop for command files that the queue does not hold yet. Each
 * pass registers a thread heartbeat, then reads, deserializes and sorts the new files. The results
 * are passed to FSDeployerQueue.enqueueCommands, and the thread then sleeps for the polling
 * interval. start and stop only flip a volatile flag. The owning queue sets that flag before
 * submitting run() to its executor, and clearing it ends the loop after the current sleep.
 */
package com.jaldeza.delivery.deployer.queue.filesystem;

import com.google.common.util.concurrent.Uninterruptibles;
import com.jaldeza.delivery.deployer.api.model.Command;
import com.jaldeza.delivery.deployer.api.model.exception.CommandSerializationException;
import com.telmerex.monitor.heartbeat.generator.HeartbeatGenerator;
import com.telmerex.storage.filesystem.FileUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSLocationPoller implements LocationPoller {

    private static final Logger LOG = LoggerFactory.getLogger(FSLocationPoller.class);
    private static final int THREAD_HEARTBEAT_TIMEOUT_SECONDS = 5;

    private final FSDeployerQueue deployerQueue;
    private final Path pollingPath;
    private final long pollingInterval;

    /**
     * Volatile because it is written by the queue's thread and read by the polling thread.
     */
    private volatile boolean isActive = false;

    public FSLocationPoller(FSDeployerQueue deployerQueue, long pollingInterval, Path pollingPath) {
        this.deployerQueue = deployerQueue;
        this.pollingInterval = pollingInterval;
        this.pollingPath = pollingPath;
    }

    @Override
    public void start() {
        isActive = true;
    }

    @Override
    public void stop() {
        isActive = false;
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    @Override
    public void run() {

        LOG.info("FS Polling has started for queue: {}", deployerQueue.getId());
        while (isActive) {
            // The heartbeat must outlive the sleep below, so the timeout covers the polling interval.
            HeartbeatGenerator.registerThreadHeartbeat((int) Math.min(Integer.MAX_VALUE,
                    THREAD_HEARTBEAT_TIMEOUT_SECONDS + TimeUnit.MILLISECONDS.toSeconds(pollingInterval) + 1));
            // Exceptions are caught inside loadNewCommands, so a bad file or an unreadable
            // directory does not end the loop.
            loadNewCommands();

            Uninterruptibles.sleepUninterruptibly(pollingInterval, TimeUnit.MILLISECONDS);
        }
        HeartbeatGenerator.registerThreadTerminating();
        LOG.info("FS Polling has stopped for queue: {}", deployerQueue.getId());
    }


    /**
     * A file that fails to read or deserialize is logged and skipped, and its path is not
     * recorded. It is therefore retried on every scan. A null result is skipped silently.
     */
    private void loadNewCommands() {
        List<CommandHolder> newCommands = new ArrayList<>();
        try (DirectoryStream<Path> commandStream = getNewCommandPaths()) {
            commandStream.forEach(p -> {
                try {
                    LOG.info("Found path: {}", p.toString());
                    Command command = FSQueueAdapter.COMMAND_SERIALIZER.deserialize(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                    if (command != null) {
                        newCommands.add(new CommandHolder(command, p));
                    }
                } catch (CommandSerializationException | IOException e) {
                    LOG.error("Queue [Id={}]. Command deserialization failed for file '{}'. File not found, not accessible, or corrupt",
                            deployerQueue.getId(), p, e);
                }
            });
        } catch (IOException e) {
            // Commands collected before a directory-level failure are still sorted and enqueued
            // below.
            LOG.error("", e);
        }
        // Enqueue the new commands ordered by their execution id.
        newCommands.sort((o1, o2) -> o1.getCommand().getExecutionId().compareTo(o2.getCommand().getExecutionId()));
        // The sort uses String.compareTo, so execution ids order lexicographically: "10" comes
        // before "9".
        deployerQueue.enqueueCommands(newCommands);
    }

    private DirectoryStream<Path> getNewCommandPaths() throws IOException {
        FileUtils.ensurePathExists(pollingPath);
        // The filter leaves out files whose paths are already in the queue's commandMap. The
        // caller closes the stream through try-with-resources.
        return Files.newDirectoryStream(pollingPath, p -> p.toString().endsWith(".json") && !deployerQueue.isCommandPresent(p));
    }
}
