/*
 * Binds one Template entry of the template metadata file and derives the TemplateKey that
 * TemplateMetaData matches requested keys against.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Component template metadata: id, title and output type.
 */
@XmlRootElement(name = "Template")
@XmlAccessorType(XmlAccessType.FIELD)
public class Template implements Serializable
{
	@XmlAttribute(name = "Id", required = true)
	private TCMURI id;

	@XmlAttribute(name = "Title")
	private String title;

	/**
	 * Defaults to "" so a key built from a template without a Type attribute carries "" rather
	 * than null.
	 */
	@XmlAttribute(name = "Type")
	private String type = "";

	public TCMURI getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public String getType()
	{
		return type;
	}

	/**
	 * Name null and dynamic false; neither affects equality, which MetaKey bases on class and id.
	 */
	public TemplateKey getKey()
	{
		return new TemplateKey(this, null, false);
	}
}
