/*
 * Holds one Binary element of the binary metadata file. The XML attributes are bound straight to
 * the fields. getKey combines the id, path and variant into a BinaryKey, which identifies the
 * variant. The custom meta is set separately and is kept neither in the XML nor in Java
 * serialization.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Node;

/**
 * Binary metadata: a variant of a multimedia component (or, with the id
 * {@link TCMURI#NULL_URI}, a file without a component), its path under the publication's
 * binaries, its URL and its structure group.
 */
@XmlRootElement(name = "Binary")
@XmlAccessorType(XmlAccessType.FIELD)
public class Binary implements Serializable
{
	@XmlAttribute(name = "Id", required = true)
	private TCMURI id;

	@XmlAttribute(name = "VariantId")
	private String variantId;

	@XmlAttribute(name = "Path")
	private String path;

	@XmlAttribute(name = "Type")
	private String type;

	@XmlAttribute(name = "UrlPath")
	private String urlPath;

	@XmlAttribute(name = "StructureGroupId")
	private String structureGroupId;

	/**
	 * Being transient, the custom meta is lost when the item is serialized; it has to be set again
	 * through setCustomMeta.
	 */
	private transient Node customMeta;

	public TCMURI getId()
	{
		return id;
	}

	public void setId(TCMURI id)
	{
		this.id = id;
	}

	public String getVariantId()
	{
		return variantId;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * With field access, JAXB binds the urlPath field, so the getter's name does not affect
	 * binding.
	 */
	public String getURLPath()
	{
		return urlPath;
	}

	public void setUrlPath(String urlPath)
	{
		this.urlPath = urlPath;
	}

	public String getStructureGroupId()
	{
		return structureGroupId;
	}

	public Node getCustomMeta()
	{
		return customMeta;
	}

	public void setCustomMeta(Node customMeta)
	{
		this.customMeta = customMeta;
	}

	public BinaryKey getKey()
	{
		// The path becomes the key's name. A new key is built on each call.
		return new BinaryKey(id, path, variantId);
	}

	@Override
	public String toString()
	{
		// The variant part is left out when variantId is null.
		return "[Binary " + id + (variantId == null ? "" : " variant " + variantId) + " " + path + "]";
	}
}
