/*
 * Supplies one shared converter for per-minute rates in steps of 1000, from Grpm down to rpm.
 */
package com.telmerex.util.convertions;

public class RpmConvertor extends Convertor
{

	private static final Convertor INSTANCE = new RpmConvertor();

	private static final Names NAMES = new Names();

	private static final double KILO = (1000);

	private static final double DIVIDER = 60.0;

	static
	{
		// Each factor is its per-minute count divided by 60, so 1 rpm is 1/60 and 1 Krpm is about
		// 16.67 per second.
		NAMES.add(new Holder("Grpm", "Grpm", KILO * KILO * KILO / DIVIDER));
		NAMES.add(new Holder("Mrpm", "Mrpm", KILO * KILO / DIVIDER));
		NAMES.add(new Holder("Krpm", "Krpm", KILO / DIVIDER));
		NAMES.add(new Holder("rpm", "rpm", 1 / DIVIDER));
	}

	private RpmConvertor()
	{
	}

	public static Convertor get()
	{
		return INSTANCE;
	}

	@Override
	public Names getNames()
	{
		return NAMES;
	}

}
