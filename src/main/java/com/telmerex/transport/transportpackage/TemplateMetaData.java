/*
 * The Templates file: lookups compare requested TemplateKeys with a key built from each Template
 * during every scan.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Template metadata file: {@code <Templates><Template .../></Templates>}.
 */
@XmlRootElement(name = "Templates")
public class TemplateMetaData extends MetaDataFile<TemplateKey, Template>
{
	@XmlElement(name = "Template")
	private List<Template> items = new ArrayList<>();

	@Override
	protected List<Template> getItems()
	{
		return items;
	}

	@Override
	protected MetaKey keyOf(Template item)
	{
		// A new key per item and call; equals ignores type and dynamic, so only the id must match.
		return item.getKey();
	}
}
