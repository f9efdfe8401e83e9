/*
 * An entry of componentPresentations in package.json, adding component and template ids to the id,
 * path and fileName inherited from CommonItem.
 */
package com.telmerex.transport.transportpackage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telmerex.util.CMURI;

import java.text.ParseException;

/**
 * A component presentation of package.json:
 * {@code {"id": "tcm:5-20", "componentId": "tcm:5-20", "templateId": "tcm:5-40-32", "path": ..., "fileName": ...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentPresentation extends CommonItem
{
	@JsonProperty("componentId")
	private String componentId;

	@JsonProperty("templateId")
	private String templateId;

	/**
	 * A fixed type, overriding CommonItem's mapping from the id's item type, so no parsing happens
	 * and nothing is thrown.
	 */
	@Override
	@JsonIgnore
	public String getItemType()
	{
		return JsonType.COMPONENT_PRESENTATION.getName();
	}

	/**
	 * Parsed from the stored string on every call; both getters are ignored by Jackson, so the raw
	 * strings are what gets written.
	 */
	@JsonIgnore
	public CMURI getComponentId() throws ParseException
	{
		return new CMURI(componentId);
	}

	@JsonIgnore
	public CMURI getTemplateId() throws ParseException
	{
		return new CMURI(templateId);
	}
}
