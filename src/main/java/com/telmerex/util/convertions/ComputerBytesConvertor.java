/*
 * Supplies one shared converter whose unit table holds binary byte units, from EiB down to single
 * bytes, each a power of 1024. Callers reach it through get(), and getNames returns the static
 * table.
 */
package com.telmerex.util.convertions;

/**
 * <p>
 * Fast bytes convert methods. Allow converting byte length to literal value and
 * back.
 * </p>
 * 
 */

public class ComputerBytesConvertor extends Convertor
{

	private static final Convertor INSTANCE = new ComputerBytesConvertor();

	private static final Names NAMES = new Names();

	private static final long KILO = 1024L;

	static
	{
		// The units are listed largest first. EiB is 1024^6 = 1152921504606846976, which still
		// fits in a long.
		NAMES.add(new Holder("EiB", "EiB", KILO * KILO * KILO * KILO * KILO * KILO));
		NAMES.add(new Holder("PiB", "PiB", KILO * KILO * KILO * KILO * KILO));
		NAMES.add(new Holder("TiB", "TiB", KILO * KILO * KILO * KILO));
		NAMES.add(new Holder("GiB", "GiB", KILO * KILO * KILO));
		NAMES.add(new Holder("MiB", "MiB", KILO * KILO));
		NAMES.add(new Holder("KiB", "KiB", KILO));
		NAMES.add(new Holder("byte", "bytes", 1));
	}

	private ComputerBytesConvertor()
	{
	}
	
	public Names getNames()
	{
		return NAMES;
	}

	public static Convertor get()
	{
		return INSTANCE;
	}

}
