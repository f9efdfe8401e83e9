package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The instructions.xml of a transport package: the action, the publication, the metadata file of
 * each item type, the sections (folders) with their item keys, and the arguments (items to
 * undeploy, publications).
 */
@XmlRootElement(name = "ProcessorInstructions")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({PageKey.class, ComponentKey.class, BinaryKey.class, ComponentPresentationKey.class, SchemaKey.class,
		TemplateKey.class, TaxonomyKey.class, StructureGroupKey.class, Publication.class})
public class ProcessorInstructions
{
	@XmlAttribute(name = "Action", required = true)
	private String action;

	@XmlAttribute(name = "PublicationId")
	private TCMURI publicationId;

	@XmlAttribute(name = "TargetType")
	private String targetType;

	@XmlElement(name = "MetaData")
	private List<MetaData> metaData = new ArrayList<>();

	@XmlElement(name = "Section")
	private List<Section> sections = new ArrayList<>();

	@XmlElement(name = "Arguments")
	private ArgumentsCollection argumentsCollection = new ArgumentsCollection();

	/**
	 * @return "Deploy" or "Undeploy"
	 */
	public String getAction()
	{
		return action;
	}

	/**
	 * @return the publication as a URI whose item id is the publication id, e.g. tcm:0-5-1
	 */
	public TCMURI getPublicationId()
	{
		return publicationId;
	}

	public String getTargetType()
	{
		return targetType;
	}

	/**
	 * @param type item type, e.g. "Pages"
	 * @return the metadata entry of that type; for a type the instructions don't list, an entry
	 *         named after the type ("Pages.xml"), a file the package doesn't carry, so the module
	 *         of that type finds no metadata file and skips
	 */
	public MetaData getMetaData(String type)
	{
		return metaData.stream().filter(m -> type.equals(m.getType())).findFirst().orElseGet(() -> new MetaData(type, type + ".xml"));
	}

	/**
	 * @param name section name, e.g. "Pages"
	 * @return the root section of that name, or null
	 */
	public Section getSection(String name)
	{
		return sections.stream().filter(s -> name.equals(s.getName())).findFirst().orElse(null);
	}

	public Iterator<Section> getSections()
	{
		return sections.iterator();
	}

	public Iterator<Object> getArguments()
	{
		return argumentsCollection.getArguments().iterator();
	}

	public ArgumentsCollection getArgumentsCollection()
	{
		return argumentsCollection;
	}

	/**
	 * The instruction arguments: item keys and publications.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ArgumentsCollection
	{
		@XmlAnyElement(lax = true)
		private List<Object> arguments = new ArrayList<>();

		public List<Object> getArguments()
		{
			return arguments;
		}
	}
}
