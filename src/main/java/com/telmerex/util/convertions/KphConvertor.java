/*
 * Supplies one shared converter for per-hour rates in steps of 1000, from Tph down to plain ph.
 */
package com.telmerex.util.convertions;

public class KphConvertor extends Convertor
{

	private static final Convertor INSTANCE = new KphConvertor();

	private static final Names NAMES = new Names();

	private static final double KILO = (1000);

	private static final double DIVIDER = (3600);

	static
	{
		// Each factor is its hourly count divided by 3600, which puts the table in per-second
		// terms. For example, 1 Kph is 1000/3600 ≈ 0.278 per second.
		NAMES.add(new Holder("Tph", "Tph", KILO * KILO * KILO * KILO / DIVIDER));
		NAMES.add(new Holder("Gph", "Gph", KILO * KILO * KILO / DIVIDER));
		NAMES.add(new Holder("Mph", "Mph", KILO * KILO / DIVIDER));
		NAMES.add(new Holder("Kph", "Kph", KILO / DIVIDER));
		NAMES.add(new Holder("ph", "ph", 1 / DIVIDER));
	}

	private KphConvertor()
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
