package com.telmerex.transport.transportpackage;

import org.w3c.dom.Document;

/**
 * An item known only by its XML document, e.g. the schema stand-in of a taxonomy.
 */
public class GenericTransportItem extends Item
{
	private final transient Document document;

	public GenericTransportItem(Document document)
	{
		this.document = document;
	}

	public Document getDocument()
	{
		return document;
	}
}
