package com.telmerex.data.json;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Content data of a component presentation: the component and template JSON, the rendered
 * content and the external schema the component may use.
 */
public class ContentDataCompPresentation extends ContentDataBase
{
	private JsonNode component;

	private JsonNode template;

	public JsonNode getComponent()
	{
		return component;
	}

	public void setComponent(JsonNode component)
	{
		this.component = component;
	}

	public JsonNode getTemplate()
	{
		return template;
	}

	public void setTemplate(JsonNode template)
	{
		this.template = template;
	}
}
