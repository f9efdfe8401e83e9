/*
 * A Jackson-bound link to another item with an id and a title, unknown fields ignored; getCMURI
 * parses the id on demand.
 */
package com.telmerex.transport.transportpackage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telmerex.util.CMURI;

import java.io.Serializable;
import java.text.ParseException;

/**
 * A link from item JSON to another item, e.g. {@code "schema": {"id": "tcm:5-30-8", "title": "Article"}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemReference implements Serializable
{
	private String id;

	private String title;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@JsonIgnore
	public CMURI getCMURI() throws ParseException
	{
		return new CMURI(id);
	}

	/**
	 * Returns the raw id, so it is null for a reference without one.
	 */
	@Override
	public String toString()
	{
		return id;
	}
}
