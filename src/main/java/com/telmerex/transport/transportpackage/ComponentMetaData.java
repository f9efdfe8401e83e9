/*
 * Binds the Components list of the XML file for MetaDataFile, which reaches the items and their
 * keys through these two overrides. Each key holds the component id and no name.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Component metadata file: {@code <Components><Component .../></Components>}.
 */
@XmlRootElement(name = "Components")
public class ComponentMetaData extends MetaDataFile<ComponentKey, Component>
{
	@XmlElement(name = "Component")
	private List<Component> items = new ArrayList<>();

	@Override
	protected List<Component> getItems()
	{
		return items;
	}

	@Override
	protected MetaKey keyOf(Component item)
	{
		return item.getKey();
	}
}
