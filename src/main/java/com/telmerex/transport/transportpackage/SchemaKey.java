package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Key of a schema. A {@link Schema} of a metadata file is a SchemaKey too, and equals the key of
 * the same id.
 */
@XmlRootElement(name = "SchemaKey")
public class SchemaKey extends MetaKey
{
	@XmlAttribute(name = "Title")
	private String title;

	public SchemaKey()
	{
	}

	public SchemaKey(TCMURI id, String name)
	{
		super(id, name);
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof SchemaKey && java.util.Objects.equals(getId(), ((SchemaKey) o).getId());
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
