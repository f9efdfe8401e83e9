/*
 * Keeps the ordered pipeline list that the provider searches, accepting only pipelines with at
 * least one step. Lookups return the first match, so registerBefore and registerAfter place a
 * pipeline next to an existing one and append it when that id is not found. The copy-on-write list
 * lets readers iterate a snapshot while registrations run.
 */
package com.jaldeza.delivery.deployer.engine.pipeline;

import com.jaldeza.delivery.deployer.api.processing.pipeline.Pipeline;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineRegistry;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BasicPipelineRegistry implements PipelineRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(BasicPipelineRegistry.class);

    /**
     * Copy-on-write: each add copies the array, and iterators see the list as it was when they
     * started.
     */
    private final List<Pipeline> pipelines = new CopyOnWriteArrayList<>();

    @Override
    public void register(Pipeline pipeline) {
        if (isValid(pipeline)) {
            pipelines.add(pipeline);
        }
    }

    public void registerBefore(Pipeline pipeline, String beforePipelineId) {
        if (isValid(pipeline)) {
            int index = getIndex(beforePipelineId);
            if (index > -1) {
                pipelines.add(index, pipeline);
            } else {
                register(pipeline);
            }
        }
    }

    public void registerAfter(Pipeline pipeline, String afterPipelineId) {
        if (isValid(pipeline)) {
            int index = getIndex(afterPipelineId);
            if (index > -1) {
                pipelines.add(index+1, pipeline);
            } else {
                register(pipeline);
            }
        }
    }

    /**
     * Ids are compared ignoring case; the first match wins, and -1 means not found.
     */
    private int getIndex(String pipelineId) {
        for (int i = 0; i < pipelines.size(); i++) {
            if (pipelines.get(i).getId().equalsIgnoreCase(pipelineId)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isValid(Pipeline pipeline) {
        // A pipeline with null or empty steps is logged and dropped, so none of the register
        // methods store it.
        if (pipeline.getSteps() == null || pipeline.getSteps().isEmpty()) {
            LOG.warn("The pipeline with id: {} does not contain any executable step. " +
                            "Skipping registration of this pipeline.",
                    pipeline.getId());
            return false;
        }

        return true;
    }

    @Override
    public List<Pipeline> getPipelines() {
        // A read-only view over the live list, so later registrations show through, but callers
        // cannot add or remove.
        return Collections.unmodifiableList(pipelines);
    }
}
