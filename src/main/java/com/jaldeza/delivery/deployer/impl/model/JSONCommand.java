/*
 * Models a command as an execution id, a verb set, an action, a binary id set and a free-form
 * property map, and is the shape Jackson reads and writes for it. The creator constructor rejects
 * a missing or empty id, verb set, action or binary id set, and a null property map, so every
 * instance holds these values. The two sets are stored as read-only views, while the map is kept
 * as given.
 */
package com.jaldeza.delivery.deployer.impl.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.jaldeza.delivery.deployer.api.model.Command;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Keeps allKeys and content out of the written JSON and skips them when reading, since the key set
 * from getAllKeys only repeats the property map.
 */
@JsonIgnoreProperties(value = {"allKeys","content"})
public class JSONCommand implements Command
{
    private static final Set<String> CONTENT_VERBS = Sets.newHashSet("Content");

	private final Set<String> verbs;

	private final String action;

	private final Set<String> binaryIds;

	private final String executionId;
	
	@JsonProperty
	private final Map<String, Object> properties;

	// Supplies an empty HashMap so this form passes the non-null property check.
	public JSONCommand(String execId, Set<String> verbs, String action, Set<String> binaryIds)
	{
		this(execId, verbs, action, binaryIds, new HashMap<String, Object>());
	}

	@JsonCreator
	public JSONCommand(
			@JsonProperty("executionId") String executionId,
			@JsonProperty("verbs") Set<String> verbs,
			@JsonProperty("action") String action,
			@JsonProperty("binaryIds") Set<String> binaryIds,
			@JsonProperty("properties") Map<String, Object> properties)
	{
        Preconditions.checkArgument(executionId != null && !executionId.isEmpty(), "Execution id. not provided or empty");
	    Preconditions.checkArgument(verbs != null && !verbs.isEmpty(), "Verbs. not provided or empty");
		Preconditions.checkArgument(action != null && !action.isEmpty(), "Action. not provided or empty");
		Preconditions.checkArgument(binaryIds != null && !binaryIds.isEmpty(), "BinaryIds. not provided or empty");
		Preconditions.checkArgument(properties != null,"Command properties not provided");
		this.executionId = executionId;
		this.verbs = Collections.unmodifiableSet(verbs);
		this.action = action;
		this.binaryIds = Collections.unmodifiableSet(binaryIds);
		this.properties = properties;
	}

	@Override
	public String getExecutionId()
	{
		return executionId;
	}
	
	@Override
	public Set<String> getVerbs()
	{
		return verbs;
	}
	
	// Matches only the exact, case-sensitive verb "Content".
	public boolean isContent(String verb)
	{
		return CONTENT_VERBS.contains(verb);
	}

	public Set<String> getAllKeys()
	{
		 return properties.keySet();
	}

	public boolean hasProperty(String key)
	{
		return properties.containsKey(key);
	}

	public <T> Optional<T> getProperty(String key, Class<T> propertyType)
	{
        // An absent key or a null value gives an empty Optional. A stored value of another type
        // makes cast throw ClassCastException, for example {"n": 5} read with String.class.
        return Optional.ofNullable(propertyType.cast(properties.get(key)));
	}
	
	public String getAction()
	{
		return action;
	}

    public Set<String> getBinaryIds()
    {
        return binaryIds;
    }

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		// Because of the getClass test, an instance of a subclass is never equal to a JSONCommand.
		if (other == null || getClass() != other.getClass())
		{
			return false;
		}

		JSONCommand that = (JSONCommand) other;
		return Objects.equals(executionId, that.executionId) &&
						Objects.equals(verbs, that.verbs) &&
						Objects.equals(action, that.action) &&
						Objects.equals(binaryIds, that.binaryIds) &&
						Objects.equals(properties, that.properties);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(executionId, verbs, action, binaryIds, properties);
	}

	@Override
	public String toString()
	{
		return "JSONCommand{" +
						"verbs=" + verbs +
						", action='" + action + '\'' +
						", binaryIds=" + binaryIds +
						", executionId='" + executionId + '\'' +
						", properties=" + properties +
						'}';
	}
}
