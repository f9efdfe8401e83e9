package com.telmerex.util.convertions;

import java.util.List;

/**
 * Writes an amount in the units of a {@link Convertor}, e.g. "2 hours 5 minutes".
 */
public final class ConvertionUtils
{

	private ConvertionUtils()
	{
	}

	/**
	 * @param convertor the unit system
	 * @param value the amount in base units
	 * @param blocks the most units to write, largest first
	 * @return the amount written in whole units; the smallest unit used takes the rest, rounded
	 */
	public static String convertToString(final Convertor convertor, final double value, final int blocks)
	{
		final StringBuilder builder = new StringBuilder();
		double rest = Math.abs(value);
		int written = 0;
		final List<Convertor.Holder> holders = convertor.getNames().getHolders();
		for (int i = 0; i < holders.size() && written < blocks; i++)
		{
			final Convertor.Holder holder = holders.get(i);
			final boolean last = written == blocks - 1 || i == holders.size() - 1;
			final long count = last ? Math.round(rest / holder.getFactor()) : (long) (rest / holder.getFactor());
			if (count > 0 || (last && written == 0))
			{
				builder.append(builder.length() > 0 ? " " : (value < 0 ? "-" : "")).append(count).append(' ')
						.append(holder.getName(count).trim());
				rest -= count * holder.getFactor();
				written++;
			}
		}
		return builder.toString();
	}
}
