/*
 * The StructureGroups file, whose entries are plain StructureGroupKey elements, so item and key
 * types coincide and a lookup returns the stored key itself.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Structure group metadata file: {@code <StructureGroups><StructureGroupKey .../></StructureGroups>}.
 */
@XmlRootElement(name = "StructureGroups")
public class StructureGroupMetaData extends MetaDataFile<StructureGroupKey, StructureGroupKey>
{
	@XmlElement(name = "StructureGroupKey")
	private List<StructureGroupKey> items = new ArrayList<>();

	@Override
	protected List<StructureGroupKey> getItems()
	{
		return items;
	}

	@Override
	protected MetaKey keyOf(StructureGroupKey item)
	{
		// Same class as the requested keys, so MetaKey.equals matches on id alone; the stored Name
		// may differ.
		return item;
	}
}
