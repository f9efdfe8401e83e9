package com.telmerex.deployer;

/**
 * Thrown when a deployer module cannot process a transport package.
 */
public class ProcessingException extends Exception
{
	public ProcessingException(String message)
	{
		super(message);
	}

	public ProcessingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
