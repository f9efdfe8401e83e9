package com.telmerex.data.json;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Content data of a page or a component: its content, the external schema it may use, and, set
 * while deploying, the text of its schema and whether it is indexable.
 */
public class ContentDataPage extends ContentDataBase
{
	private String relatedSchema;

	private boolean indexable;

	public String getRelatedSchema()
	{
		return relatedSchema;
	}

	public void setRelatedSchema(String relatedSchema)
	{
		this.relatedSchema = relatedSchema;
	}

	public boolean isIndexable()
	{
		return indexable;
	}

	public void setIndexable(boolean indexable)
	{
		this.indexable = indexable;
	}
}
