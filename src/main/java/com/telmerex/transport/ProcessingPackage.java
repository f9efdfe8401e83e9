package com.telmerex.transport;

/**
 * A package that the deployer processes: it tells the action its instructions ask for.
 */
public interface ProcessingPackage
{
	/**
	 * @return the action of the package, "Deploy" or "Undeploy"
	 */
	String getAction();
}
