/*
 * Holds one ComponentPresentation element of the metadata file. Its component and template keys
 * are child elements, and getKey combines them into a ComponentPresentationKey. The inner facade
 * reads the outer fields directly, so it always shows their current values.
 */
package com.telmerex.transport.transportpackage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Component presentation metadata: component, template, the binaries the rendered content uses,
 * and its content type and charset.
 */
@XmlRootElement(name = "ComponentPresentation")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentPresentation implements Serializable
{
	@XmlElement(name = "ComponentKey", required = true)
	private ComponentKey componentKey;

	@XmlElement(name = "TemplateKey", required = true)
	private TemplateKey templateKey;

	/**
	 * Stays null when the attribute is absent. isRendered returns this Boolean unboxed, so callers
	 * must handle null.
	 */
	@XmlAttribute(name = "Rendered")
	private Boolean rendered;

	@XmlAttribute(name = "ContentType")
	private String contentType;

	/**
	 * Charset used when the element has no CharsetName attribute.
	 */
	@XmlAttribute(name = "CharsetName")
	private String charsetName = "UTF-8";

	/**
	 * Holds zero or more BinaryKey elements; the list starts out empty, not null.
	 */
	@XmlElement(name = "BinaryKey")
	private List<BinaryKey> binaryKeys = new ArrayList<>();

	/**
	 * Not bound to XML; it only exposes the presentation's content type and charset.
	 */
	@XmlTransient
	private final ComponentPresentationMetaFacade metaFacade = new ComponentPresentationMetaFacade();

	public ComponentKey getComponentKey()
	{
		return componentKey;
	}

	public TemplateKey getTemplateKey()
	{
		return templateKey;
	}

	public void setTemplateKey(TemplateKey templateKey)
	{
		this.templateKey = templateKey;
	}

	public Boolean isRendered()
	{
		return rendered;
	}

	public Iterator<BinaryKey> getBinaryKeys()
	{
		// The iterator runs over the live list, so calling remove on it changes the presentation.
		return binaryKeys.iterator();
	}

	public ComponentPresentationMetaFacade getComponentPresentationMetaFacade()
	{
		return metaFacade;
	}

	public ComponentPresentationKey getKey()
	{
		// The key has a null name, and a new one is built on each call.
		return new ComponentPresentationKey(componentKey, templateKey, null);
	}

	@Override
	public String toString()
	{
		return "[ComponentPresentation " + componentKey + " " + templateKey + "]";
	}

	/**
	 * Content type and charset of the rendered presentation.
	 */
	public class ComponentPresentationMetaFacade implements Serializable
	{
		public String getContentType()
		{
			return contentType;
		}

		public String getCharsetName()
		{
			return charsetName;
		}
	}
}
