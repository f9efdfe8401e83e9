/*
 * Reads the deployer's "Pipelines" configuration once dependencies are injected and registers a
 * pipeline for each child entry, in the order listed. An entry supplies an Id, comma-separated
 * Action and Verb values, and an optional Steps block. Each child of that block becomes a step
 * with an Id, an optional Factory name and its whole configuration node. Registration order fixes
 * lookup order, so the entry order in the configuration is the order in which matching pipelines
 * run.
 */
package com.jaldeza.delivery.deployer.engine.pipeline;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Pipeline;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineConfigurationLoader;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineRegistry;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Step;
import com.jaldeza.delivery.deployer.configuration.DeployerConfigurationLoader;
import com.jaldeza.delivery.deployer.impl.model.BasicPipeline;
import com.jaldeza.delivery.deployer.impl.model.BasicStep;
import com.telmerex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PipelineConfigurationLoaderImpl implements PipelineConfigurationLoader {

    private static final Logger LOG = LoggerFactory.getLogger(PipelineConfigurationLoaderImpl.class);

    private static final String PROPERTY_PIPELINES = "Pipelines";
    private static final String PROPERTY_PIPELINE_ID = "Id";
    private static final String PROPERTY_PIPELINE_VERB = "Verb";
    private static final String PROPERTY_PIPELINE_ACTION = "Action";
    private static final String PROPERTY_STEPS = "Steps";
    private static final String PROPERTY_STEP_ID = "Id";
    private static final String PROPERTY_STEP_FACTORY = "Factory";

    @Autowired
    private PipelineRegistry pipelineRegistry;

    @Autowired
    private DeployerConfigurationLoader configurationLoader;

    /**
     * Runs once after injection. A ConfigurationException from any entry stops loading, and the
     * pipelines registered before it stay in the registry.
     */
    @PostConstruct
    public void configure() throws ConfigurationException {
        LOG.info("Loading default pipelines");

        Configuration pipelinesConfigElement = configurationLoader.getConfiguration().getConfiguration(PROPERTY_PIPELINES);
        // Without a Pipelines section the deployer starts with no pipelines, and every command
        // then fails in the processing context provider for lack of a match.
        if (pipelinesConfigElement != null) {
            List<Configuration> pipelinesConfigs = pipelinesConfigElement.getConfigurations();

            for (Configuration pipelineConfig : pipelinesConfigs) {
                pipelineRegistry.register(loadPipeline(pipelineConfig));
            }

        } else {
            LOG.info("No default pipelines configured in deployer, starting without default pipelines");
        }

    }

    public Pipeline loadPipeline(Configuration pipelineConfig) throws ConfigurationException {
        String id = pipelineConfig.getValue(PROPERTY_PIPELINE_ID).asString();
        // Action and Verb are split on commas into sets. Example: "deploy,undeploy" gives two
        // actions, and a "*" value makes the wildcard that matches any action.
        Set<String> actions = StringUtils.splitString(pipelineConfig.getValue(PROPERTY_PIPELINE_ACTION).asString(), ",");
        Set<String> verbs = StringUtils.splitString(pipelineConfig.getValue(PROPERTY_PIPELINE_VERB).asString(), ",");
        List<Step> steps = new ArrayList<>();
        // Steps are optional here, so a pipeline may be built with an empty list; whether it is
        // kept is up to the registry.
        Configuration stepsConfig = pipelineConfig.getConfiguration(PROPERTY_STEPS);
        if (stepsConfig != null) {
            for (Configuration stepConfig : stepsConfig.getConfigurations()) {
                steps.add(loadStep(stepConfig));
            }
        }
        return new BasicPipeline(id, actions, verbs, steps);
    }

    private Step loadStep(Configuration config) throws ConfigurationException {
        String stepId = config.getValue(PROPERTY_STEP_ID).asString();
        String factoryClass = "";
        // The factory name is taken only when the Factory value is present and not empty;
        // otherwise it is left blank.
        if (config.hasValue(PROPERTY_STEP_FACTORY) && StringUtils.isNotEmpty(config.getValue(PROPERTY_STEP_FACTORY).asString())) {
            factoryClass = config.getValue(PROPERTY_STEP_FACTORY).asString();
        }
        // The step receives its whole configuration node, so settings beyond Id and Factory stay
        // available to it.
        return new BasicStep.Builder(stepId)
                .factory(factoryClass)
                .configuration(config).build();
    }
}
