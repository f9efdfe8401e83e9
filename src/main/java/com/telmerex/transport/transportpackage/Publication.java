/*
 * Binds a Publication element among the instruction arguments; ProcessorInstructions lists this
 * class in @XmlSeeAlso, so its lax any-element list unmarshals such elements into this type. There
 * are no setters, as JAXB sets the fields directly.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A publication, given as an instruction argument (e.g. {@code tcm:0-5-1}).
 */
@XmlRootElement(name = "Publication")
@XmlAccessorType(XmlAccessType.FIELD)
public class Publication implements Serializable
{
	/**
	 * Marked required, yet nothing here checks it after unmarshalling; the other attributes stay
	 * null when absent.
	 */
	@XmlAttribute(name = "Id", required = true)
	private TCMURI publicationId;

	@XmlAttribute(name = "Key")
	private String key;

	@XmlAttribute(name = "Title")
	private String title;

	@XmlAttribute(name = "PublicationPath")
	private String publicationPath;

	@XmlAttribute(name = "PublicationUrl")
	private String publicationUrl;

	@XmlAttribute(name = "MultimediaPath")
	private String multimediaPath;

	@XmlAttribute(name = "MultimediaUrl")
	private String multimediaUrl;

	public TCMURI getPublicationId()
	{
		return publicationId;
	}

	public String getKey()
	{
		return key;
	}

	public String getTitle()
	{
		return title;
	}

	public String getPublicationPath()
	{
		return publicationPath;
	}

	public String getPublicationUrl()
	{
		return publicationUrl;
	}

	public String getMultimediaPath()
	{
		return multimediaPath;
	}

	public String getMultimediaUrl()
	{
		return multimediaUrl;
	}
}
