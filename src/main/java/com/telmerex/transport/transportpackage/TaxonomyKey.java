package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Key of a taxonomy (its RDF file) with the schemas of its keywords' metadata.
 */
@XmlRootElement(name = "TaxonomyKey")
public class TaxonomyKey extends MetaKey
{
	@XmlAttribute(name = "UseForIdentification")
	private String useForIdentification;

	@XmlElement(name = "SchemaKey")
	private List<SchemaKey> schemas = new ArrayList<>();

	public String isUseForIdentification()
	{
		return useForIdentification;
	}

	public List<SchemaKey> getSchemas()
	{
		return schemas;
	}
}
