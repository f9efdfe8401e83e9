package com.telmerex.util.exceptions.compacter.impl;

/**
 * Writes a throwable as a compact text: each exception of the cause chain on one line, followed by its
 * top stack frames.
 */
public class StackTraceCompacter
{

	private static final int FRAMES_PER_CAUSE = 5;

	private Throwable throwable;

	public void init(final Throwable throwable)
	{
		this.throwable = throwable;
	}

	public String generateString()
	{
		final StringBuilder builder = new StringBuilder();
		Throwable current = throwable;
		while (current != null)
		{
			if (builder.length() > 0)
			{
				builder.append("Caused by: ");
			}
			builder.append(current).append('\n');
			final StackTraceElement[] frames = current.getStackTrace();
			for (int i = 0; i < Math.min(FRAMES_PER_CAUSE, frames.length); i++)
			{
				builder.append("\tat ").append(frames[i]).append('\n');
			}
			if (frames.length > FRAMES_PER_CAUSE)
			{
				builder.append("\t... ").append(frames.length - FRAMES_PER_CAUSE).append(" more\n");
			}
			current = current.getCause() == current ? null : current.getCause();
		}
		return builder.toString();
	}
}
