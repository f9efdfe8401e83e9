package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Key of an item in a transport package: the item id and the name of its file in the section
 * folder. Two keys of the same kind are equal when their ids are; the file name does not count,
 * so a key from a section finds the item of a metadata file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class MetaKey implements Serializable
{
	@XmlAttribute(name = "Id")
	private TCMURI id;

	@XmlAttribute(name = "Name")
	private String name;

	protected MetaKey()
	{
	}

	protected MetaKey(TCMURI id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public TCMURI getId()
	{
		return id;
	}

	public void setId(TCMURI id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public boolean equals(Object o)
	{
		return o != null && o.getClass() == getClass() && Objects.equals(getId(), ((MetaKey) o).getId());
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(getId());
	}

	@Override
	public String toString()
	{
		return "[" + getClass().getSimpleName() + " " + getId() + (getName() == null ? "" : " " + getName()) + "]";
	}
}
