package com.jaldeza.delivery.deployer.api.queue.command;

import com.jaldeza.delivery.deployer.api.model.Command;

import java.nio.file.Path;

/**
 * Listener which gets notified when a command is serialized/deserialized
 */
public interface SerializedCommandListener {

    /**
     * Notification when a command is serialized into the specified file
     *
     * @param file the target path where the command is serialized
     */
    void commandSerialized(Path file);

    /**
     * Notification when a command is deserialized
     *
     * @param file the source path where the command is serialized
     * @param command the deserialized command
     */
    void commandDeserialized(Path file, Command command);
}
