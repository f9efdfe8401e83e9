package com.telmerex.transport.transportpackage.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The package.json of a transport package: the items of the JSON (data) pipeline by type. A
 * package without package.json is an empty Package.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Package
{
	@JsonProperty("pages")
	private List<CommonItem> pages = new ArrayList<>();

	@JsonProperty("components")
	private List<Component> components = new ArrayList<>();

	@JsonProperty("componentPresentations")
	private List<ComponentPresentation> componentPresentations = new ArrayList<>();

	@JsonProperty("schemas")
	private List<SchemaItem> schemas = new ArrayList<>();

	@JsonProperty("structureGroups")
	private List<CommonItem> structureGroups = new ArrayList<>();

	public List<CommonItem> getPages()
	{
		return pages;
	}

	public List<Component> getComponents()
	{
		return components;
	}

	public List<ComponentPresentation> getComponentPresentations()
	{
		return componentPresentations;
	}

	public List<SchemaItem> getSchemas()
	{
		return schemas;
	}

	public List<CommonItem> getStructureGroups()
	{
		return structureGroups;
	}

	/**
	 * @return pages, components, component presentations, schemas and structure groups, in that order
	 */
	public Stream<Item> getAllItems()
	{
		return Stream.of(pages, components, componentPresentations, schemas, structureGroups)
				.<Item>flatMap(List::stream);
	}
}
