/*
 * Converts a command to a string and back; either direction reports failure with
 * CommandSerializationException.
 */
package com.jaldeza.delivery.deployer.api.model;

import com.jaldeza.delivery.deployer.api.model.exception.CommandSerializationException;

public interface CommandSerializer {
    String serialize(Command command) throws CommandSerializationException;
    Command deserialize(String content) throws CommandSerializationException;
}
