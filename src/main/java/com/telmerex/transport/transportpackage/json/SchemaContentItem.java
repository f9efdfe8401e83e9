/*
 * Jackson binding for the content of a region schema: the top object holds a region definition,
 * which holds a list of nested regions, each pointing through an ItemReference to its own region
 * schema. Unknown JSON properties are skipped at every level. The definition and its list start
 * out non-null, so JSON without those keys still yields an empty list to walk.
 */
package com.telmerex.transport.transportpackage.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON of a region schema: the schemas of the regions nested in it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchemaContentItem
{
	/**
	 * Starts as an empty definition so getRegionDefinition().getNestedRegions() works when the
	 * JSON has no regionDefinition key.
	 */
	private RegionDefinition regionDefinition = new RegionDefinition();

	public RegionDefinition getRegionDefinition()
	{
		return regionDefinition;
	}

	public void setRegionDefinition(RegionDefinition regionDefinition)
	{
		this.regionDefinition = regionDefinition;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class RegionDefinition
	{
		private List<NestedRegion> nestedRegions = new ArrayList<>();

		public List<NestedRegion> getNestedRegions()
		{
			return nestedRegions;
		}

		public void setNestedRegions(List<NestedRegion> nestedRegions)
		{
			this.nestedRegions = nestedRegions;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class NestedRegion
	{
		/**
		 * Stays null when the nested region's JSON has no regionSchema key.
		 */
		private ItemReference regionSchema;

		public ItemReference getRegionSchema()
		{
			return regionSchema;
		}

		public void setRegionSchema(ItemReference regionSchema)
		{
			this.regionSchema = regionSchema;
		}
	}
}
