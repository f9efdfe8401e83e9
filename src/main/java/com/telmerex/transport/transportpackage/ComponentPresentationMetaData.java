/*
 * Binds the ComponentPresentations list of the XML file for MetaDataFile. Each item's key is built
 * from its component and template keys, with a null name.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Component presentation metadata file: {@code <ComponentPresentations><ComponentPresentation .../></ComponentPresentations>}.
 */
@XmlRootElement(name = "ComponentPresentations")
public class ComponentPresentationMetaData extends MetaDataFile<ComponentPresentationKey, ComponentPresentation>
{
	@XmlElement(name = "ComponentPresentation")
	private List<ComponentPresentation> items = new ArrayList<>();

	@Override
	protected List<ComponentPresentation> getItems()
	{
		return items;
	}

	@Override
	protected MetaKey keyOf(ComponentPresentation item)
	{
		return item.getKey();
	}
}
