package com.telmerex.transport.transportpackage.json;

/**
 * Types of the items of the JSON (data) pipeline. Names that match no type give {@link #UNKNOWN}.
 */
public enum JsonType
{
	PAGE("Page"),
	COMPONENT("Component"),
	COMPONENT_PRESENTATION("ComponentPresentation"),
	SCHEMA("Schema"),
	BINARY("Binary"),
	UNKNOWN("Unknown");

	private final String name;

	JsonType(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @param name type name, compared ignoring case
	 * @return the type of that name, never null
	 */
	public static JsonType findByName(String name)
	{
		for (JsonType type : values())
		{
			if (type.name.equalsIgnoreCase(name))
			{
				return type;
			}
		}
		return UNKNOWN;
	}
}
