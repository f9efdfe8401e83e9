package com.telmerex.transport.transportpackage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telmerex.util.CMURI;

import java.text.ParseException;
import java.util.Optional;

/**
 * A page, component or structure group of package.json:
 * {@code {"id": "tcm:5-10-64", "path": "Pages", "fileName": "tcm_5-10-64.json"}}.
 * Its type comes from the item type of its id: 64 page, 16 component, 4 structure group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommonItem implements Item
{
	@JsonProperty("id")
	private String id;

	@JsonProperty("path")
	private String path;

	@JsonProperty("fileName")
	private String fileName;

	@Override
	@JsonIgnore
	public CMURI getId() throws ParseException
	{
		return new CMURI(id);
	}

	@Override
	@JsonIgnore
	public String getItemType() throws ParseException
	{
		switch (getId().getItemType())
		{
			case 64:
				return JsonType.PAGE.getName();
			case 16:
				return JsonType.COMPONENT.getName();
			case 8:
				return JsonType.SCHEMA.getName();
			default:
				return JsonType.UNKNOWN.getName();
		}
	}

	@Override
	@JsonIgnore
	public Optional<CMURI> getCMURI() throws ParseException
	{
		return Optional.of(getId());
	}

	@Override
	public String getPath()
	{
		return path;
	}

	@Override
	public String getFileName()
	{
		return fileName;
	}

	@Override
	public String toString()
	{
		return "[" + getClass().getSimpleName() + " " + id + " " + path + "/" + fileName + "]";
	}
}
