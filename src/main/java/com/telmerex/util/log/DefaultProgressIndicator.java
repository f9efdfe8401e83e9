/*
 * Counts processed steps against an expected total and renders a one-line report with percentage,
 * rate, elapsed time and remaining time. Callers set the total with setSteps, call nextStep for
 * each item, then call complete or close; any nextStep after that throws. toString turns elapsed
 * nanoseconds into seconds and hands seconds and per-second rates to the unit converters to build
 * the text.
 */
package com.telmerex.util.log;

import com.telmerex.util.convertions.ConvertionUtils;
import com.telmerex.util.convertions.DateConvertor;
import com.telmerex.util.convertions.KphConvertor;

public class DefaultProgressIndicator implements Progressor
{

	private static final long NANOS_IN_MILLIS = 1000000L;

	private static final double HUNDRED_PERCENTS = 100.0;

	private static final int BLOCKS = 3;

	private static final double SEC_IN_HOUR = 3600;

	private static final double MILLIS_IN_SEC = 1000;

	private static final double MIN_TIME = 1.0 / MILLIS_IN_SEC;

	private String message;

	/**
	 * Timing starts at construction, not at setSteps or at the first nextStep.
	 */
	private long startTime = System.nanoTime();

	private long currentStep;

	private long totalStepsAmount;

	/**
	 * The field is volatile, so a thread polling isFinished sees completion set by another thread.
	 */
	private volatile boolean completed;

	public DefaultProgressIndicator(final String message)
	{
		this.message = message;
	}

	@Override
	public void setMessage(final String message)
	{
		this.message = message;
	}

	@Override
	public void setSteps(final long steps)
	{
		// Zero is allowed and means no known total, which makes toString return an empty string.
		if (steps < 0)
		{
			throw new IllegalArgumentException();
		}
		setTotalStepsAmount(steps);
	}

	@Override
	public void nextStep()
	{
		if (completed)
		{
			throw new IllegalStateException("Already completed");
		}
		setCurrentStep(getCurrentStep() + 1);
		// Steps beyond the declared total raise the total, so the percentage stays at or below
		// 100, and a zero total becomes 1 after the first step.
		if (getCurrentStep() > getTotalStepsAmount())
		{
			setTotalStepsAmount(getCurrentStep());
		}
	}

	@Override
	public void complete()
	{
		completed = true;
	}

	@Override
	public void close()
	{
		complete();
	}

	@Override
	public String toString()
	{
		if (getTotalStepsAmount() == 0)
		{
			// No total amount is set. Do not show "percentage" then;
			return "";
		}
		double seconds = getSpentTime() / MILLIS_IN_SEC;
		// getSpentTime truncates to whole milliseconds, so it gives 0 for anything under 1 ms.
		// Substituting 0.001 s avoids dividing by zero below.
		if (seconds == 0)
		{
			seconds = MIN_TIME;
		}
		// The rate is in thousands per hour, and remain turns it back into seconds left. For
		// example, 50 of 150 steps in 10 s gives speed 18 and remain 100 / 18000 × 3600 = 20 s.
		double speed = (SEC_IN_HOUR * getCurrentStep() / seconds) / 1000;
		double remain = ((getTotalStepsAmount() - getCurrentStep()) / (speed * MILLIS_IN_SEC)) * SEC_IN_HOUR;
		// KphConvertor takes a rate per second: 50 per second is shown as 180 Kph.
		final String speedS = ConvertionUtils.convertToString(KphConvertor.get(), getCurrentStep() / seconds, BLOCKS - 1);
		return "Completed "
				+ String.format("%1$4.2f", getProgressPercent())
				+ " %. Processed "
				+ getStepOfSteps()
				+ ". ("
				+ speedS
				+ "). "
				+ (seconds > 1 ? ConvertionUtils.convertToString(DateConvertor.get(), seconds, BLOCKS) + " elapsed. " : "")
				+ (remain > 1 ? (ConvertionUtils.convertToString(DateConvertor.get(), remain, BLOCKS) + " remain.") : "")
				+ (message == null ? "" : (" [" + message + "]"))
				+ (completed ? " in " + ConvertionUtils.convertToString(DateConvertor.get(), seconds, BLOCKS) : "");
	}

	private String getStepOfSteps()
	{
		// When the counts are equal, for instance after nextStep has pushed the total up, the text
		// reads "all N items".
		if (getCurrentStep() == getTotalStepsAmount())
		{
			return "all " + String.format("%1$6d", getCurrentStep()) + " items";
		}
		else
		{
			return String.format("%1$6d", getCurrentStep()) + " items" + " of " + String.format("%1$6d", getTotalStepsAmount());
		}
	}

	/**
	 * Returns progress in percents
	 * 
	 * @return
	 */
	private double getProgressPercent()
	{
		// This is only reached through toString after its zero-total check, so it never divides by
		// zero.
		return HUNDRED_PERCENTS * ((double) getCurrentStep() / getTotalStepsAmount());
	}

	/**
	 * Returns spent time in millis
	 * 
	 * @return
	 */
	public double getSpentTime()
	{
		// Long division drops the fraction, so 2,500,000 ns gives 2 ms.
		return ((System.nanoTime() - startTime + 1) / NANOS_IN_MILLIS);
	}

	public boolean isFinished()
	{
		return completed;
	}

	public long getCurrentStep()
	{
		return currentStep;
	}

	public void setCurrentStep(final long currentStep)
	{
		this.currentStep = currentStep;
	}

	long getTotalStepsAmount()
	{
		return totalStepsAmount;
	}

	void setTotalStepsAmount(final long totalStepsAmount)
	{
		this.totalStepsAmount = totalStepsAmount;
	}

}
