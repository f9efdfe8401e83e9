/*
 * One entry of binaries.json, bound by Jackson through its getters and setters with unknown fields
 * ignored. getCMURI parses the id on each call, and equality is defined over id, path and url.
 */
package com.telmerex.transport.transportpackage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telmerex.util.CMURI;

import java.text.ParseException;
import java.util.Objects;

/**
 * A binary of binaries.json:
 * {@code {"id": "tcm:5-50", "path": "/img/logo.png", "mimeType": "image/png", "url": "/media/logo.png"}}.
 * The path is relative to the Binaries folder of the package.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Binary
{
	private String id;

	private String path;

	private String mimeType;

	private String url;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * Ignored by Jackson so serialising writes no derived property; it parses on every call and
	 * passes a ParseException for a malformed id to the caller.
	 */
	@JsonIgnore
	public CMURI getCMURI() throws ParseException
	{
		return new CMURI(id);
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Binary))
		{
			return false;
		}
		Binary other = (Binary) o;
		// The mime type is left out, so two entries differing only in mime type are equal,
		// consistent with the fields hashed below.
		return Objects.equals(id, other.id) && Objects.equals(path, other.path) && Objects.equals(url, other.url);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, path, url);
	}

	@Override
	public String toString()
	{
		return "[Binary " + id + " " + path + "]";
	}
}
