package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Key of a structuregroup in a section or in the instruction arguments.
 */
@XmlRootElement(name = "StructureGroupKey")
public class StructureGroupKey extends MetaKey
{
	public StructureGroupKey()
	{
	}

	public StructureGroupKey(TCMURI id, String name)
	{
		super(id, name);
	}
}
