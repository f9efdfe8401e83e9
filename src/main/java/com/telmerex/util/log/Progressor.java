package com.telmerex.util.log;

/**
 * Being AutoCloseable, it fits try-with-resources. close() in DefaultProgressIndicator calls
 * complete().
 */
public interface Progressor extends AutoCloseable
{

	/**
	 * Set progress message
	 * 
	 * @param message
	 *            message to set
	 */
	void setMessage(String message);

	/**
	 * Set total steps value
	 * 
	 * @param steps
	 *            to set
	 */
	void setSteps(long steps);

	/**
	 * increment current step
	 */
	void nextStep();

	void complete();

}
