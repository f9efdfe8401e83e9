package com.telmerex.transport.transportpackage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import org.w3c.dom.Document;

/**
 * An item of a transport package that may carry schema information: the custom meta schema
 * document, the field type map and the schema namespace, set while deploying.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Item implements Serializable
{
	private transient Document schema;

	@XmlTransient
	private HashMap<String, String> typeMap;

	@XmlTransient
	private String schemaNamespace;

	public Document getSchema()
	{
		return schema;
	}

	public void setSchema(Document schema)
	{
		this.schema = schema;
	}

	public Map<String, String> getTypeMap()
	{
		return typeMap;
	}

	public void setTypeMap(HashMap<String, String> typeMap)
	{
		this.typeMap = typeMap;
	}

	public String getSchemaNamespace()
	{
		return schemaNamespace;
	}

	public void setSchemaNamespace(String schemaNamespace)
	{
		this.schemaNamespace = schemaNamespace;
	}
}
