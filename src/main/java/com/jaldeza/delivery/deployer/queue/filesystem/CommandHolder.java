/*
 * Pairs a deserialized command with the file it was read from, so the queue can track it by path.
 */
package com.jaldeza.delivery.deployer.queue.filesystem;

import com.jaldeza.delivery.deployer.api.model.Command;

import java.nio.file.Path;

public class CommandHolder {
    private Command command;
    /**
     * Its toString() form is the key FSDeployerQueue uses in commandMap.
     */
    private Path path;

    public CommandHolder(Command command, Path path) {
        this.command = command;
        this.path = path;
    }

    public Command getCommand() {
        return command;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "CommandHolder{" +
                "command=" + command +
                ", path=" + path +
                '}';
    }
}
