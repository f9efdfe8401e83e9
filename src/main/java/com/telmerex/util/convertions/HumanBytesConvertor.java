/*
 * Supplies one shared converter whose table holds decimal byte units, from EB down to bytes, each
 * a power of 1000. It sits alongside the 1024-based table of ComputerBytesConvertor.
 */
package com.telmerex.util.convertions;

/**
 * <p>
 * Fast bytes convert methods. Allow converting byte length to literal value and
 * back.
 * </p>
 * 
 */

public class HumanBytesConvertor extends Convertor
{

	private static final Convertor INSTANCE = new HumanBytesConvertor();

	private static final Names NAMES = new Names();

	private static final long KILO = (long) 1E3;

	static
	{
		// The units are listed largest first. EB is 1000^6 = 10^18, which is below the long limit
		// of about 9.22 × 10^18.
		NAMES.add(new Holder("EB", "EB", KILO * KILO * KILO * KILO * KILO * KILO));
		NAMES.add(new Holder("PB", "PB", KILO * KILO * KILO * KILO * KILO));
		NAMES.add(new Holder("TB", "TB", KILO * KILO * KILO * KILO));
		NAMES.add(new Holder("GB", "GB", KILO * KILO * KILO));
		NAMES.add(new Holder("MB", "MB", KILO * KILO));
		NAMES.add(new Holder("KB", "KB", KILO / 1E0));
		NAMES.add(new Holder("byte", "bytes", 1));
	}

	private HumanBytesConvertor()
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
