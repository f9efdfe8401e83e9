package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Key of a component in a section or in the instruction arguments.
 */
@XmlRootElement(name = "ComponentKey")
public class ComponentKey extends MetaKey
{
	public ComponentKey()
	{
	}

	public ComponentKey(TCMURI id, String name)
	{
		super(id, name);
	}
}
