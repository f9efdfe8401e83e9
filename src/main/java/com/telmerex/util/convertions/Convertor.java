package com.telmerex.util.convertions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A unit system: the unit names with their factors, from the largest to the smallest unit.
 */
public abstract class Convertor
{

	public abstract Names getNames();

	/**
	 * A unit: its singular and plural names and how many base units it holds.
	 */
	public static class Holder
	{
		private final String singular;

		private final String plural;

		private final double factor;

		public Holder(final String singular, final String plural, final double factor)
		{
			this.singular = singular;
			this.plural = plural;
			this.factor = factor;
		}

		public String getName(final long count)
		{
			return count == 1 ? singular : plural;
		}

		public double getFactor()
		{
			return factor;
		}
	}

	/**
	 * The units of a system, in the order they were added (largest first).
	 */
	public static class Names
	{
		private final List<Holder> holders = new ArrayList<>();

		public void add(final Holder holder)
		{
			holders.add(holder);
		}

		public List<Holder> getHolders()
		{
			return Collections.unmodifiableList(holders);
		}
	}
}
