package com.jaldeza.delivery.deployer.api.processing.pipeline;

import java.util.List;
import java.util.Set;

/**
 * Pipeline is a one part of the larger pipeline chain.
 */
public interface Pipeline {
    /**
     * @return pipeline id
     */
    String getId();

    /**
     * @return set of action names
     */
    Set<String> getActions();

    /**
     * @return set of verbs
     */
    Set<String> getVerbs();

    /**
     * @return steps which is under this pipeline.
     */
    List<Step> getSteps();
}
