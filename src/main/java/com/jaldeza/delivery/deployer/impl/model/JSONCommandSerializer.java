package com.jaldeza.delivery.deployer.impl.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.jaldeza.delivery.deployer.api.model.Command;
import com.jaldeza.delivery.deployer.api.model.CommandSerializer;
import com.jaldeza.delivery.deployer.api.model.exception.CommandSerializationException;
import com.jaldeza.delivery.deployer.binarystorage.filesystem.FilePathLock;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * JSON serializer/de-serializer for commands using Jackson
 *
 */
@Component
public class JSONCommandSerializer implements CommandSerializer
{
	private static final Logger LOG = LoggerFactory.getLogger(com.jaldeza.delivery.deployer.impl.model.JSONCommandSerializer.class);

	/**
	 * The first %s is the execution id with ':' replaced by '_'. The second is the sorted verbs
	 * joined with '+'. For example, id "a:1" with verbs {Process, Commit} gives
	 * "a_1.Commit+Process.json", "a_1.Commit+Process.json.busy" and "a_1.Commit+Process.lock".
	 */
	private static final String SERIALIZED_BUSY_NAME_PATTERN = "%s.%s.json.busy";
	private static final String SERIALIZED_NAME_PATTERN = "%s.%s.json";
	private static final String LOCK_NAME_PATTERN = "%s.%s.lock";		

	/**
	 * Serializing a command to JSON string using Jackson and the {@link com.jaldeza.delivery.deployer.impl.model.JSONCommand} implementation
	 *
	 * @param command to serialize
	 * @return serialized command
	 * @throws CommandSerializationException
	 */
	@Override
	public String serialize(Command command) throws CommandSerializationException
	{
		Preconditions.checkArgument(command != null, "Command not provided");
		// Only JSONCommand is accepted; any other Command throws IllegalArgumentException.
		Preconditions.checkArgument(command instanceof JSONCommand,
																"Only command of type " + JSONCommand.class.getName()
																+ " supported by " + com.jaldeza.delivery.deployer.impl.model.JSONCommandSerializer.class.getName());
		try
		{
			// A new ObjectMapper is made on every call. The written fields come from the getters
			// plus the annotated properties field.
			final String jsonCommand = new ObjectMapper().writeValueAsString(command);
			LOG.debug("Command serialized '{}'", jsonCommand);
			return jsonCommand;
		}
		catch (JsonProcessingException e)
		{
			throw new CommandSerializationException("Failed serializing command '" + command + "'", e);
		}
	}

	/**
	 * De-serializing a command from JSON string using Jackson and the {@link com.jaldeza.delivery.deployer.impl.model.JSONCommand} implementation
	 *
	 * @param jsonCommand serialized command to de-serialize
	 * @return de-serialized command
	 * @throws CommandSerializationException
	 */
	@Override
	public Command deserialize(String jsonCommand) throws CommandSerializationException
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(jsonCommand), "JSON command not provided or empty");
		final Command command;
		try
		{
			// Fields not declared in JSONCommand make Jackson fail, because unknown properties are
			// not ignored. That failure is an IOException and is reported as
			// CommandSerializationException.
			command = new ObjectMapper().readValue(jsonCommand, JSONCommand.class);
		}
		catch (IOException e)
		{
			throw new CommandSerializationException("Failed de-serializing command", e);
		}
		LOG.debug("Command de-serialized '{}'", command);
		return command;
	}

	/**
	 * Returns the lock {@link Path} for the serialized command file
	 * 
	 * @param sharedPath base/shared path
	 * @param command
	 * @return lock file path
	 */
	public static Optional<Path> getLockForSerializedCommand(Path sharedPath, Command command)
	{
		Preconditions.checkNotNull(sharedPath, "Shared path not provided or empty");
		Preconditions.checkNotNull(command, "Command not provided");
		
		final Path lockPath = resolveLockPathForCommand(sharedPath, command);
		final FilePathLock pathLock = new FilePathLock(lockPath);
		if (pathLock.acquire())
		{
			return Optional.of(lockPath);
		}
		return Optional.empty();
	}

	/**
	 *  Returns the lock {@link Path} for the command file
	 * 
	 * @param sharedPath base/shared path
	 * @param command 
	 * @return lock file path
	 */
	public static Path resolveLockPathForCommand(Path sharedPath, Command command)
	{
		Preconditions.checkNotNull(sharedPath, "Shared path not provided or empty");
		Preconditions.checkNotNull(command, "Command not provided");
		return resolvePathForCommand(sharedPath, command,LOCK_NAME_PATTERN);
	}

	/**
	 * Returns the busy {@link Path} for the command file
	 * 
	 * @param sharedPath base/shared path
	 * @param command
	 * @return busy file path
	 */
	public static Path resolveBusyPathForCommand(Path sharedPath, Command command)
	{
		Preconditions.checkNotNull(sharedPath, "Shared path not provided or empty");
		Preconditions.checkNotNull(command, "Command not provided");
        return resolvePathForCommand(sharedPath, command,SERIALIZED_BUSY_NAME_PATTERN);
	}

	/**
	 * Returns the command {@link Path} the command file
	 * 
	 * @param sharedPath base/shared path
	 * @param command
	 * @return command file path
	 */
	public static Path resolvePathForCommand(Path sharedPath, Command command)
	{
		Preconditions.checkNotNull(sharedPath, "Shared path not provided or empty");
		Preconditions.checkNotNull(command, "Command not provided");
        return resolvePathForCommand(sharedPath, command,SERIALIZED_NAME_PATTERN);
	}

	private static Path resolvePathForCommand(Path sharedPath, Command command, String pathPattern)
	{
		final String delimiter = "+";
		// Sorting makes the file name independent of the set's iteration order, so the same verbs
		// always give the same name.
		List<String> verbsList = new ArrayList<>(command.getVerbs());
		Collections.sort(verbsList);
		String verbs = verbsList.stream().collect(Collectors.joining(delimiter));
		final String fileName = String.format(
				 pathPattern,
				 command.getExecutionId().replace(':','_'),
				 verbs
		   );
		return sharedPath.resolve(fileName);
	}

	/**
	 * Returns true if the given path represents a serialized command
	 *
	 * @param path
	 * @return true if the file in the path is a serialized command
	 */
	public static boolean isSerializedCommand(Path path)
	{
		Preconditions.checkNotNull(path, "Path not provided." );
		// Only names ending in ".json" match; ".json.busy" and ".lock" files do not.
		return (path.toFile().
				    getName().
					endsWith(".json"));
	}
}
