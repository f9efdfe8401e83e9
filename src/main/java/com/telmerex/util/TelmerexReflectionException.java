package com.telmerex.util;

/**
 * Thrown when a class can not be loaded, instantiated or invoked through reflection.
 */
public class TelmerexReflectionException extends Exception
{

	private static final long serialVersionUID = 1L;

	public TelmerexReflectionException(final String message)
	{
		super(message);
	}

	public TelmerexReflectionException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
