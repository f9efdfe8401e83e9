/*
 * The Schemas file: each Schema entry is itself a SchemaKey, so MetaDataFile.getMetaData compares
 * a requested key directly with the entries.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Schema metadata file: {@code <Schemas><Schema .../></Schemas>}.
 */
@XmlRootElement(name = "Schemas")
public class SchemaMetaData extends MetaDataFile<SchemaKey, Schema>
{
	@XmlElement(name = "Schema")
	private List<Schema> items = new ArrayList<>();

	@Override
	protected List<Schema> getItems()
	{
		return items;
	}

	@Override
	protected MetaKey keyOf(Schema item)
	{
		// Works because SchemaKey.equals uses instanceof, not exact class, so a Schema equals a
		// SchemaKey of the same id.
		return item;
	}
}
