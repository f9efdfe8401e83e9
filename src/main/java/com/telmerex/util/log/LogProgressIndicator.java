package com.telmerex.util.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report the progress {@link nextStep()} method call matching the given
 * frequency. On {@link complete()} call shows the time elapsed and total speed.
 */
public class LogProgressIndicator extends DefaultProgressIndicator implements Progressor
{
	private static final Logger LOG = LoggerFactory.getLogger(LogProgressIndicator.class);

	/**
	 * Default time to wait between progress message print outs (ms).
	 */
	private static final long TIME_TO_WAIT = 15000L;

	/**
	 * Minimal time to wait between progress message print outs (ms).
	 */
	private static final int MINIMAL_TIME_TO_WAIT = 10;

	private final LimitedFrequency limitedFrequency;

	private boolean skipFirstLogEntry = false;

	public LogProgressIndicator(final String message, final long timeToWait, final boolean skipFirstLogEntry)
	{
		super(message);
		this.skipFirstLogEntry = skipFirstLogEntry;
		// Pauses below 10 ms are raised to 10 ms.
		limitedFrequency = new LimitedFrequency(timeToWait < MINIMAL_TIME_TO_WAIT ? MINIMAL_TIME_TO_WAIT : timeToWait);
	}

	/**
	 * Log progress with a given pause between messages
	 * 
	 * @param message
	 * @param timeToWait
	 */
	public LogProgressIndicator(final String message, final long timeToWait)
	{
		// Skips the first log entry by default.
		this(message, timeToWait, true);
	}

	/**
	 * Log progress with the default pause between messages
	 * 
	 * @param message
	 */
	public LogProgressIndicator(final String message)
	{
		this(message, TIME_TO_WAIT);
	}

	@Override
	public void nextStep()
	{
		super.nextStep();
		// When the total is 0 or has been reached, nothing is logged here. complete() reports the
		// final state instead.
		if (getCurrentStep() >= getTotalStepsAmount())
		{
			return;
		}
		// Only the first step that gets past the check above is swallowed.
		if (skipFirstLogEntry)
		{
			skipFirstLogEntry = false;
			return;
		}
		// Logs at most as often as the limiter lets time pass.
		if (limitedFrequency.isTimePassed())
		{
			LOG.warn(toString());
		}
	}

	@Override
	public void complete()
	{
		super.complete();
		final String message = this.toString();
		// toString() is empty when no total was set, so completion is not logged then.
		if (isNullOrEmpty(message))
		{
			return;
		}
		LOG.warn(message);
	}

	private boolean isNullOrEmpty(final String message)
	{
		return message == null || message.isEmpty();
	}

}
