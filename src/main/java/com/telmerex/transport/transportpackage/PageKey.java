package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Key of a page in a section or in the instruction arguments.
 */
@XmlRootElement(name = "PageKey")
public class PageKey extends MetaKey
{
	public PageKey()
	{
	}

	public PageKey(TCMURI id, String name)
	{
		super(id, name);
	}
}
