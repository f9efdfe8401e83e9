package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Key of a binary variant. A binary without a component behind it has the id {@link TCMURI#NULL_URI}.
 */
@XmlRootElement(name = "BinaryKey")
public class BinaryKey extends MetaKey
{
	@XmlAttribute(name = "VariantId")
	private String variantId;

	public BinaryKey()
	{
	}

	public BinaryKey(TCMURI id, String name, String variantId)
	{
		super(id, name);
		this.variantId = variantId;
	}

	public String getVariantId()
	{
		return variantId;
	}

	@Override
	public boolean equals(Object o)
	{
		return super.equals(o) && Objects.equals(variantId, ((BinaryKey) o).variantId);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(getId(), variantId);
	}
}
