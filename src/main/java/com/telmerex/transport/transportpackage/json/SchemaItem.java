/*
 * Jackson binding of one schema entry of package.json: id, path and fileName are filled from their
 * JSON properties and unknown properties are ignored. The item type and the CM URI are derived,
 * not bound, hence @JsonIgnore on them. getCMURI() parses the id on each call and gives an empty
 * Optional when the id is not a CM URI.
 */
package com.telmerex.transport.transportpackage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telmerex.util.CMURI;

import java.util.Optional;

/**
 * A schema of package.json. Its id is a tcm URI, or the id of an external schema (e.g. "ecl:...").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchemaItem implements Item
{
	@JsonProperty("id")
	private String id;

	@JsonProperty("path")
	private String path;

	@JsonProperty("fileName")
	private String fileName;

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	@JsonIgnore
	public String getItemType()
	{
		return JsonType.SCHEMA.getName();
	}

	@Override
	@JsonIgnore
	public Optional<CMURI> getCMURI()
	{
		try
		{
			// Any id the CMURI pattern rejects, a null id included, throws ParseException and so
			// ends in the empty branch.
			return Optional.of(new CMURI(id));
		}
		catch (java.text.ParseException e)
		{
			return Optional.empty();
		}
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
		return "[SchemaItem " + id + " " + path + "/" + fileName + "]";
	}
}
