package com.telmerex.transport.transportpackage.json;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A component of package.json, and also the whole component JSON read from its file: the fields
 * this class does not name are kept, so it writes back the component as it came, with the
 * content of its schema once that is set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Component extends CommonItem
{
	@JsonProperty("title")
	private String title;

	@JsonProperty("schema")
	private ItemReference schema;

	@JsonProperty("schemaContent")
	private JsonNode schemaContent;

	private final Map<String, JsonNode> otherFields = new LinkedHashMap<>();

	@Override
	@JsonIgnore
	public String getItemType() throws ParseException
	{
		return JsonType.COMPONENT.getName();
	}

	public String getTitle()
	{
		return title;
	}

	public ItemReference getSchema()
	{
		return schema;
	}

	public JsonNode getSchemaContent()
	{
		return schemaContent;
	}

	public void setSchemaContent(JsonNode schemaContent)
	{
		this.schemaContent = schemaContent;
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
}
