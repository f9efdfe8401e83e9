/*
 * Keys a component presentation by its component and its template, both bound as child elements.
 * The id that MetaKey holds is always taken from the component key. equals and hashCode add the
 * template to the comparison, so two presentations of the same component with different templates
 * get different keys.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Key of a component presentation: the component and the template that renders it.
 */
@XmlRootElement(name = "ComponentPresentationKey")
public class ComponentPresentationKey extends MetaKey
{
	@XmlElement(name = "ComponentKey", required = true)
	private ComponentKey componentKey;

	@XmlElement(name = "TemplateKey", required = true)
	private TemplateKey templateKey;

	/**
	 * JAXB uses this constructor, then fills the fields from the XML.
	 */
	public ComponentPresentationKey()
	{
	}

	public ComponentPresentationKey(ComponentKey componentKey, TemplateKey templateKey, String name)
	{
		// componentKey must not be null, since its id is read here.
		super(componentKey.getId(), name);
		this.componentKey = componentKey;
		this.templateKey = templateKey;
	}

	@Override
	public TCMURI getId()
	{
		// The id comes from the component key element, so it is still correct after unmarshalling,
		// when only the fields are set.
		return getComponentId();
	}

	public TCMURI getComponentId()
	{
		return componentKey == null ? null : componentKey.getId();
	}

	public ComponentKey getComponentKey()
	{
		return componentKey;
	}

	public TemplateKey getTemplateKey()
	{
		return templateKey;
	}

	@Override
	public boolean equals(Object o)
	{
		// Extends MetaKey's check with the template key.
		return super.equals(o) && Objects.equals(templateKey, ((ComponentPresentationKey) o).templateKey);
	}

	@Override
	public int hashCode()
	{
		// The hash is built from the component id and the template key.
		return Objects.hash(getComponentId(), templateKey);
	}
}
