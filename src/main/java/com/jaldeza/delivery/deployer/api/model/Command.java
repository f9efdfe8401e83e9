package com.jaldeza.delivery.deployer.api.model;

import com.jaldeza.delivery.deployer.api.properties.PropertyRepository;

import java.util.Set;

/**
 * Represents the command for the Deployer
 *
 */
public interface Command extends PropertyRepository {
    /**
     * @return a unique Id for this command
     */
    String getExecutionId();

    /**
     * @return the verbs associated to this command
     */
    Set<String> getVerbs();

    /**
     * @param verb checks if the given verb belongs to this command
     * @return true if the verb is in the list of verbs associated to this command
     */
    boolean isContent(String verb);

    /**
     * @return the action associated to this command
     */
    String getAction();

    /**
     * @return the ids of the binaries associated to this command
     */
    Set<String> getBinaryIds();

}
