/*
 * The Pages file: JAXB fills the Page list, and MetaDataFile.getMetaData scans it, matching each
 * page by the key from keyOf.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Page metadata file: {@code <Pages><Page .../></Pages>}.
 */
@XmlRootElement(name = "Pages")
public class PageMetaData extends MetaDataFile<PageKey, Page>
{
	@XmlElement(name = "Page")
	private List<Page> items = new ArrayList<>();

	@Override
	protected List<Page> getItems()
	{
		return items;
	}

	@Override
	protected MetaKey keyOf(Page item)
	{
		// A fresh PageKey per call, which matches a requested PageKey of equal id.
		return item.getKey();
	}
}
