/*
 * Binds one Page element of the page metadata file through JAXB, exposing its attributes and the
 * binary and component presentation keys it lists, and gives PageMetaData a PageKey to look it up
 * by.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Page metadata: the binaries and component presentations the page uses.
 */
@XmlRootElement(name = "Page")
public class Page extends Item
{
	@XmlAttribute(name = "Id", required = true)
	private TCMURI id;

	@XmlAttribute(name = "SchemaId")
	private TCMURI schemaId;

	@XmlAttribute(name = "Title")
	private String title;

	/**
	 * Stays "UTF-8" when the CharsetName attribute is absent, since JAXB only overwrites the field
	 * when the attribute is present.
	 */
	@XmlAttribute(name = "CharsetName")
	private String charsetName = "UTF-8";

	@XmlElement(name = "BinaryKey")
	private List<BinaryKey> binaryKeys = new ArrayList<>();

	@XmlElement(name = "ComponentPresentationKey")
	private List<ComponentPresentationKey> componentPresentationKeys = new ArrayList<>();

	public TCMURI getId()
	{
		return id;
	}

	public TCMURI getSchemaId()
	{
		return schemaId;
	}

	public String getTitle()
	{
		return title;
	}

	public String getCharsetName()
	{
		return charsetName;
	}

	public Iterator<BinaryKey> getBinaryKeys()
	{
		return binaryKeys.iterator();
	}

	public Iterator<ComponentPresentationKey> getComponentPresentationKeys()
	{
		return componentPresentationKeys.iterator();
	}

	/**
	 * The name is null because MetaKey.equals compares only class and id, so this key equals a
	 * section's PageKey with the same id whatever its file name.
	 */
	public PageKey getKey()
	{
		return new PageKey(id, null);
	}

	@Override
	public String toString()
	{
		return "[Page " + id + "]";
	}
}
