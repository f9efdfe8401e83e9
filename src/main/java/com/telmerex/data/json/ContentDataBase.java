package com.telmerex.data.json;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.telmerex.transport.transportpackage.json.ItemReference;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Content data of an item of the JSON (data) pipeline, as read from its file in the package:
 * {@code {"id": "tcm:5-10-64", "schema": {"id": "tcm:5-30-8"}, ...}}. Fields not named here are
 * kept, so the item is stored as it came. Kept as step data, so it is Serializable.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContentDataBase implements Serializable
{
	private String id;

	private ItemReference schema;

	private JsonNode content;

	private JsonNode externalSchema;

	private final Map<String, JsonNode> otherFields = new LinkedHashMap<>();

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * @return the schema of the item, or null when it has none
	 */
	public ItemReference getSchema()
	{
		return schema;
	}

	public void setSchema(ItemReference schema)
	{
		this.schema = schema;
	}

	public JsonNode getContent()
	{
		return content;
	}

	public void setContent(JsonNode content)
	{
		this.content = content;
	}

	public JsonNode getExternalSchema()
	{
		return externalSchema;
	}

	public void setExternalSchema(JsonNode externalSchema)
	{
		this.externalSchema = externalSchema;
	}

	@JsonAnySetter
	public void setOtherField(String name, JsonNode value)
	{
		otherFields.put(name, value);
	}

	@JsonAnyGetter
	public Map<String, JsonNode> getOtherFields()
	{
		return otherFields;
	}

	@Override
	public String toString()
	{
		return "[" + getClass().getSimpleName() + " " + id + "]";
	}
}
