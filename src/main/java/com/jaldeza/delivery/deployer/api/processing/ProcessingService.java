package com.jaldeza.delivery.deployer.api.processing;

import com.jaldeza.delivery.deployer.api.model.Command;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;

/**
 * Single-method contract, so a lambda can serve as the service. Both a false result and a
 * ProcessingException mean the command was not processed successfully.
 */
@FunctionalInterface
public interface ProcessingService {
    /**
     * This method performs the action defined by the command which is provided as param.
     *
     * @param command to be deployed/undeployed
     * @return true/false indicating the processing result.
     *
     * @throws ProcessingException when something goes wrong during the processing
     */
    boolean process(Command command) throws ProcessingException;
}
