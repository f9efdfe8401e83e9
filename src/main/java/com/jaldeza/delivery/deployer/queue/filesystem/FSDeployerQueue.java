/*
 * Runs a deployer queue on a shared directory, where each command is a file. enqueue writes a
 * command to the directory, first under a busy path and then moved to its final name. On worker
 * instances, an FSLocationPoller on a single-thread executor scans the directory and hands new
 * files back through enqueueCommands. Those commands go into commandMap and the in-memory commands
 * queue. dequeue takes from that queue, then gets a lock and deletes the file before returning the
 * command. Endpoint instances, which have no pipelines configured, only write files and never
 * poll.
 */
package com.jaldeza.delivery.deployer.queue.filesystem;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.utils.ConfigurationPropertyUtils;
import com.jaldeza.delivery.deployer.api.model.Command;
import com.jaldeza.delivery.deployer.api.model.exception.CommandSerializationException;
import com.jaldeza.delivery.deployer.api.queue.DeployerQueue;
import com.jaldeza.delivery.deployer.impl.model.JSONCommandSerializer;
import com.telmerex.configuration.VariableResolverUtil;
import com.telmerex.storage.filesystem.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSDeployerQueue implements DeployerQueue {
    private static final Logger LOG = LoggerFactory.getLogger(FSDeployerQueue.class);

    private static final int EXECUTOR_TIMEOUT = 5;

    /**
     * Non-empty, and also the name of the subdirectory under the configured root.
     */
    private final String id;
    private Path sharedPath;
    private final long pollingInterval;
    private final ExecutorService executor;
    /**
     * Keyed by command file path. It stops the poller from re-reading files whose commands are
     * already held in memory.
     */
    private final Map<String, Command> commandMap = new ConcurrentHashMap<>();
    private final BlockingQueue<Command> commands;
    private FSLocationPoller locationPoller;
    /**
     * True when the deployer configuration has a "Pipelines" section. Only such instances poll the
     * directory.
     */
    private final boolean workerConfiguration;

    public FSDeployerQueue(String queueId, boolean workerConfiguration, long pollingInterval, Configuration queueConfig, ThreadFactory threadFactory) throws ConfigurationException {
        this.id = queueId;
        this.pollingInterval = pollingInterval;
        this.commands = new LinkedBlockingQueue<>();
        executor = Executors.newSingleThreadExecutor(threadFactory);
        this.workerConfiguration = workerConfiguration;

        Preconditions.checkArgument(!Strings.isNullOrEmpty(queueId), "Queue Id. not provided or empty");
        Preconditions.checkNotNull(queueConfig, "Queue configuration not provided");

        // For example, a "Destination" that resolves to /data/queues and a queueId of q1 give
        // /data/queues/q1.
        sharedPath = Paths.get(getRootPath(queueConfig)).resolve(queueId);
        LOG.info("Queue: [{}] is configured to monitor path: {}", id, sharedPath.toString());
    }

    /**
     * Called by the poller with commands already sorted by execution id. The path is recorded
     * before the offer so the next scan skips the file. On a failed offer, the entry is removed
     * again so the file can be read on a later scan.
     */
    protected void enqueueCommands(List<CommandHolder> newCommands) {
        newCommands.forEach(c -> {
            Command command = c.getCommand();
            String cmdPath = c.getPath().toString();
            commandMap.put(cmdPath, command);
            LOG.info("Command for file '{}' and queue [Id={}] de-serialized to {}", c.getPath(), getId(), command);
            if (!commands.offer(command)) {
                LOG.error("Failed to add a new command to the queue '{}'. Command path: '{}'", getId(), cmdPath);
                commandMap.remove(cmdPath);
            }
        });
    }


    protected boolean isCommandPresent(Path commandPath) {
        return commandMap.containsKey(commandPath.toString());
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean start() {
        // Only the first call creates the poller; any later call returns false, even after stop.
        if (locationPoller == null) {
            locationPoller = new FSLocationPoller(this, pollingInterval, sharedPath);
            try {
                Files.createDirectories(sharedPath);

                // An endpoint leaves the poller inactive, but because it is now non-null, isActive
                // reports true and enqueue works.
                if (!workerConfiguration) {
                    LOG.debug("Skipped location monitoring startup for the FS Queue [Id={}]. It is endpoint instance.", getId());
                    return true;
                }

                // The flag must be set before the task is submitted, or run() would see it false
                // and exit at once.
                locationPoller.start();
                executor.submit(locationPoller);
            } catch (IOException e) {
                LOG.error("Queue [Id=" + id + "]. Failed to start.", e);
                // On a failed directory creation, the poller flag stays or becomes false, so start
                // returns false.
                locationPoller.stop();
            }

            return locationPoller.isActive();
        }
        LOG.debug("Queue [Id={}]. Already started", id);
        return false;
    }

    @Override
    public boolean stop() {
        if (locationPoller != null) {
            // On an endpoint, nothing was submitted, so there is nothing to shut down. The queue
            // also stays active.
            if (!workerConfiguration) {
                LOG.debug("Skipped location monitoring shutdown for the FS Queue [Id={}]. It is endpoint instance.", getId());
                return true;
            }

            locationPoller.stop();
            // The poller sleeps uninterruptibly, so the interrupt does not cut its sleep short. It
            // exits once the current sleep ends and it sees the cleared flag.
            executor.shutdownNow();

            try {
                // Returns false if the poller thread is still running after 5 seconds, for example
                // when the polling interval is longer than that.
                return executor.awaitTermination(EXECUTOR_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOG.error("Queue [Id={}]. Failed to release watcher executor", id);
                Thread.currentThread().interrupt();
                return false;
            }
        }
        LOG.debug("Queue [Id={}]. Already stopped", id);
        return false;
    }

    @Override
    public boolean isActive() {
        if (locationPoller != null) {
            return !workerConfiguration || locationPoller.isActive();
        }

        return false;
    }

    @Override
    public boolean enqueue(Command command) {
        Preconditions.checkNotNull(command, "Command not provided");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(command.getExecutionId()), "Command execution id. not provided or empty");
        Preconditions.checkArgument((command.getVerbs() != null && !command.getVerbs().isEmpty()), "Command verbs not provided or empty");

        // The command goes only to disk. On a worker, it reaches the in-memory queue when the
        // poller next scans the directory.
        if (isActive()) {
            return writeCommand(command);
        }

        LOG.error("Queue [Id={}]. Not started.", id);
        return false;
    }

    @Override
    public Optional<Command> dequeue() {
        if (isActive()) {
            // Non-blocking: returns null, and so an empty Optional, when nothing is queued.
            Command command = commands.poll();
            if (command != null) {
                return lockAndDeque(command);
            }
            LOG.trace("Queue [Id={}]. Tried to dequeue from empty queue", id);
        } else {
            LOG.debug("Queue [Id={}]. Not started.", id);
        }
        return Optional.empty();
    }

    public int size() {
        return commands.size();
    }

    /**
     * Returns the command only when a lock is obtained and the command file is deleted. When no
     * lock is obtained, the command leaves the in-memory queue but its path stays in commandMap,
     * so this instance will not read that file again.
     */
    private Optional<Command> lockAndDeque(Command command) {
        Optional<Path> lockPathOption = JSONCommandSerializer.getLockForSerializedCommand(sharedPath, command);
        if (lockPathOption.isPresent()) {
            Path commandPath = JSONCommandSerializer.resolvePathForCommand(sharedPath, command);
            LOG.debug("Queue [Id={}]. Removing serialized command {} from file '{}'", id, command, commandPath);
            if (tryToRemove(commandPath)) {
                LOG.debug("Queue [Id={}]. Serialized command {} removed from file '{}'", id, command, commandPath);
                Path lockPath = lockPathOption.get();
                if (!tryToRemove(lockPath)) {
                    LOG.warn("Queue [Id={}]. Failed to delete lock file '{}'. A manual deletion could be needed.", id, lockPath);
                }
                // The entry is removed only after the file is gone, so a new file at the same path
                // can be picked up later.
                commandMap.remove(commandPath.toString());
                return Optional.of(command);
            } else {
                LOG.error("Queue [Id={}]. Failed to delete serialized command '{}'", id, commandPath);
                // Add the command back to the queue as we could not deque it
                commands.offer(command);
            }
        } else {
            LOG.debug("Could not acquire lock on command: {} skipping processing", command);
        }

        return Optional.empty();
    }

    /**
     * Swallows the IOException and reports failure as false, for example when the file is already
     * missing.
     */
    private boolean tryToRemove(Path path) {
        try {
            Files.delete(path);
            return true;
        } catch (IOException e) {
            LOG.debug("Could not remove file " + path + ".", e);
        }
        return false;
    }

    private boolean writeCommand(Command command) {
        // The content is written under the busy path and only appears under the final command path
        // once it is complete.
        Path busyPath = JSONCommandSerializer.resolveBusyPathForCommand(sharedPath, command);
        Path path = JSONCommandSerializer.resolvePathForCommand(sharedPath, command);
        try {
            FileUtils.ensurePathExists(sharedPath);
            LOG.debug("Queue [Id={}]. Serializing command {} to '{}'", id, command, busyPath);
            // CREATE_NEW fails if a busy file with this name already exists, and the command is
            // then discarded.
            Files.write(busyPath, FSQueueAdapter.COMMAND_SERIALIZER.serialize(command).getBytes("UTF-8"), StandardOpenOption.CREATE_NEW);
            LOG.debug("Queue [Id={}]. Command {} serialized to '{}'", id, command, busyPath);
            try {
                // With no copy options, the move fails if a command file already exists at the
                // target path.
                Files.move(busyPath, path);
            } catch (IOException e) {
                // Removes the partial busy file so it does not linger. The exception is then
                // rethrown to the outer catch, which returns false.
                tryToRemove(busyPath);
                throw e;
            }
            LOG.debug("Queue [Id={}]. Command {} ready in '{}'", id, command, path);
            return true;
        } catch (IOException | CommandSerializationException e) {
            LOG.error("Queue [Id={}]. Command {} discarded. Failed to serialize '{}'.", id, command, busyPath, e);
        }
        return false;
    }


    /**
     * "Destination" is mandatory and non-empty. Variables in it are resolved before it becomes a
     * path.
     */
    private String getRootPath(Configuration configuration) throws ConfigurationException {
        return VariableResolverUtil.resolveValue(
                ConfigurationPropertyUtils.getNonEmptyStringProperty(configuration, "Destination", "Queue path is mandatory"));
    }
}
