package com.telmerex.transport.transportpackage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A section of the instructions: a folder of the package named like the section, holding the
 * files its keys name, and its subsections as subfolders.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Section
{
	@XmlAttribute(name = "Name", required = true)
	private String name;

	@XmlElementRef
	private List<MetaKey> fileItems = new ArrayList<>();

	@XmlElement(name = "Section")
	private List<Section> subSections = new ArrayList<>();

	@XmlElement(name = "ExternalTaxonomy")
	private List<ExternalTaxonomy> externalTaxonomies = new ArrayList<>();

	@XmlTransient
	private Section parent;

	public String getName()
	{
		return name;
	}

	public Iterator<MetaKey> getFileItems()
	{
		return fileItems.iterator();
	}

	public List<Section> getSubSections()
	{
		return subSections;
	}

	/**
	 * @return the enclosing section, or null for a root section
	 */
	public Section getParent()
	{
		return parent;
	}

	/**
	 * @return the folder of this section relative to the package root, ending in a separator,
	 * e.g. "Pages/sub/"
	 */
	public String getRelativePath()
	{
		return (parent == null ? "" : parent.getRelativePath()) + name + File.separator;
	}

	public List<ExternalTaxonomy> getExternalTaxonomies()
	{
		return externalTaxonomies;
	}

	void afterUnmarshal(Unmarshaller unmarshaller, Object parentObject)
	{
		if (parentObject instanceof Section)
		{
			parent = (Section) parentObject;
		}
	}

	/**
	 * A taxonomy of an external system (an ECL id) that the package uses.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ExternalTaxonomy
	{
		@XmlAttribute(name = "Id", required = true)
		private String id;

		public String getId()
		{
			return id;
		}
	}
}
