package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Component metadata. The custom metadata is kept as the XML element found under
 * {@code <CustomMeta>}.
 */
@XmlRootElement(name = "Component")
public class Component extends Item
{
	@XmlAttribute(name = "Id", required = true)
	private TCMURI id;

	@XmlAttribute(name = "SchemaId")
	private TCMURI schemaId;

	@XmlAttribute(name = "Title")
	private String title;

	@XmlAttribute(name = "Multimedia")
	private boolean multimedia;

	@XmlElementWrapper(name = "CustomMeta")
	@XmlAnyElement
	private List<Element> customMeta = new ArrayList<>();

	@XmlTransient
	private final ComponentMetaFacade componentMetaFacade = new ComponentMetaFacade();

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

	public boolean isMultimedia()
	{
		return multimedia;
	}

	public void setMultimedia(boolean multimedia)
	{
		this.multimedia = multimedia;
	}

	/**
	 * @return the custom metadata element, or null when the component has none
	 */
	public Node getCustomMeta()
	{
		return customMeta == null || customMeta.isEmpty() ? null : customMeta.get(0);
	}

	public ComponentMetaFacade getComponentMetaFacade()
	{
		return componentMetaFacade;
	}

	public ComponentKey getKey()
	{
		return new ComponentKey(id, null);
	}

	@Override
	public String toString()
	{
		return "[Component " + id + "]";
	}

	/**
	 * The metadata of the component as storage reads it: the custom metadata, replaced by its full
	 * form once storage has completed it, and the schema information set on the component.
	 */
	public class ComponentMetaFacade implements Serializable
	{
		private transient Node fullCustomMeta;

		public Node getCustomMeta()
		{
			return fullCustomMeta != null ? fullCustomMeta : Component.this.getCustomMeta();
		}

		public void setCustomMeta(Node fullCustomMeta)
		{
			this.fullCustomMeta = fullCustomMeta;
		}

		public java.util.Map<String, String> getTypeMap()
		{
			return Component.this.getTypeMap();
		}

		public String getSchemaNamespace()
		{
			return Component.this.getSchemaNamespace();
		}

		public TCMURI getComponentId()
		{
			return id;
		}
	}
}
