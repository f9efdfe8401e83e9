package com.telmerex.transport.transportpackage.json;

import com.telmerex.util.CMURI;

import java.nio.file.Path;
import java.text.ParseException;
import java.util.Optional;

/**
 * An item listed in package.json: its id, and the file holding its JSON, at
 * {@code <package>/<path>/<fileName>}.
 */
public interface Item
{
	Object getId() throws ParseException;

	/**
	 * @return the name of the item's {@link JsonType}
	 */
	String getItemType() throws ParseException;

	/**
	 * @return the id as a CM URI, empty for ids of other systems (e.g. "ecl:...")
	 */
	Optional<CMURI> getCMURI() throws ParseException;

	String getPath();

	String getFileName();

	default Path getLocation(Path packageRoot)
	{
		return packageRoot.resolve(getPath()).resolve(getFileName());
	}
}
