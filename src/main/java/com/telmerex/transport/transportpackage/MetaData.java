/*
 * Names, in instructions.xml, the metadata file of one item type, bound by JAXB from the Type and
 * Name attributes.
 */
package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Names the metadata file of one item type, e.g.
 * {@code <MetaData Type="Pages" Name="pages_metadata.xml"/>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MetaData
{
	@XmlAttribute(name = "Type", required = true)
	private String type;

	@XmlAttribute(name = "Name", required = true)
	private String name;

	public MetaData()
	{
	}

	/**
	 * Package-private; ProcessorInstructions.getMetaData uses it to build the fallback entry
	 * "<type>.xml" for a type the instructions don't list.
	 */
	MetaData(String type, String name)
	{
		this.type = type;
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}
}
