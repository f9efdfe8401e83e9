package com.telmerex.util.log;

/**
 * Lets an action (typically a log message) happen at most once per period: the first call passes, later
 * calls pass only when the period has elapsed since the last one that passed.
 */
public class LimitedFrequency
{

	private static final long ONE_MINUTE = 60000L;

	private final long periodMs;

	private long lastPassed;

	private boolean passedOnce = false;

	public LimitedFrequency(final long periodMs)
	{
		this.periodMs = periodMs;
	}

	public static LimitedFrequency createOncePerMinute()
	{
		return new LimitedFrequency(ONE_MINUTE);
	}

	public synchronized boolean isTimePassed()
	{
		final long now = System.currentTimeMillis();
		if (!passedOnce || now - lastPassed >= periodMs)
		{
			passedOnce = true;
			lastPassed = now;
			return true;
		}
		return false;
	}
}
