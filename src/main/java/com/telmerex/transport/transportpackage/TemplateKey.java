package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Key of a component template: its output type (e.g. "HTML Fragment", "XML Document") and
 * whether its presentations are dynamic.
 */
@XmlRootElement(name = "TemplateKey")
public class TemplateKey extends MetaKey
{
	@XmlAttribute(name = "Type")
	private String type = "";

	@XmlAttribute(name = "Dynamic")
	private boolean dynamic;

	public TemplateKey()
	{
	}

	/**
	 * A key carrying the id and output type of the template read from the template metadata.
	 */
	public TemplateKey(Template template, String name, boolean dynamic)
	{
		super(template.getId(), name);
		this.type = template.getType();
		this.dynamic = dynamic;
	}

	public String getType()
	{
		return type == null ? "" : type;
	}

	public boolean isDynamic()
	{
		return dynamic;
	}
}
