/*
 * Supplies one shared converter whose table expresses years down to milliseconds as counts of
 * seconds. Values given to it are therefore in seconds, which is how DefaultProgressIndicator
 * passes elapsed and remaining time.
 */
package com.telmerex.util.convertions;

public class DateConvertor extends Convertor
{

	private static final Convertor INSTANCE = new DateConvertor();

	private static final double SEC_IN_MIN = 60;

	private static final double SECONDS_IN_YEAR = 31556925.959999997;

	private static final double SECONDS_IN_MONTH = 2629743.8340000003;

	/**
	 * These are doubles, so the derived hour (3600) and day (86400) factors and the fractional
	 * millisecond factor of 0.001 all stay in floating point.
	 */
	private static final double SEC_IN_HOUR = 60 * SEC_IN_MIN;

	private static final double SECONDS_IN_DAY = 24 * SEC_IN_HOUR;

	private static final double FRACT = 1.0 / 1000;

	private static final Names NAMES = new Names();

	static
	{
		NAMES.add(new Holder("year", "years", SECONDS_IN_YEAR));
		NAMES.add(new Holder("month", "months", SECONDS_IN_MONTH));
		NAMES.add(new Holder("day", "days", SECONDS_IN_DAY));
		NAMES.add(new Holder("hour", "hours", SEC_IN_HOUR));
		NAMES.add(new Holder("minute", "minutes", SEC_IN_MIN));
		NAMES.add(new Holder("second", "seconds", 1));
		NAMES.add(new Holder("ms", "ms", FRACT));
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
