/*
 * Jackson binding of binaries.json, ignoring unknown fields; the list defaults to empty, so a file
 * without "binaries" yields no items.
 */
package com.telmerex.transport.transportpackage.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The binaries.json of a transport package: {@code {"binaries": [...]}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Binaries
{
	@JsonProperty("binaries")
	private List<Binary> binaries = new ArrayList<>();

	public List<Binary> getBinaries()
	{
		return binaries;
	}

	/**
	 * Streams the live list, so changes made through getBinaries show up in streams created after
	 * them.
	 */
	public Stream<Binary> getAllItems()
	{
		return binaries.stream();
	}
}
