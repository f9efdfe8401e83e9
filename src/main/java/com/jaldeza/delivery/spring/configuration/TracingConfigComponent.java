/*
 * Optionally starts the LTTng tracing agent when the bean is created and disposes of it when the
 * bean is destroyed. Both steps call static methods on the agent class by reflection, so the
 * tracing library is needed only when tracing is enabled.
 */
package com.jaldeza.delivery.spring.configuration;

import java.lang.reflect.Method;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The configuring Tracing for Spring.
 */
@Component
public class TracingConfigComponent {
    private static final Logger LOG = LoggerFactory.getLogger(TracingConfigComponent.class);
    @Value("${enable.lttng.tracing:false}")
    private boolean enableLTTngTracing;
    @Value("${lttng.agent.class:org.lttng.ust.agent.LTTngAgent}")
    private String lttngAgentClass;
    private Class<?> agent;

    @PostConstruct
    public void init() {
        LOG.debug("Initializing Tracing Configuration - Enable tracing : {} , LTTngAgentClass {} ", enableLTTngTracing, lttngAgentClass);
        if (enableLTTngTracing) {
            LOG.info("LTTng tracing is enabled. Will be initializing LTTng Agent");
            // Any failure is only logged, so startup continues without tracing; if the class
            // loaded but the call failed, agent stays set and cleanup still attempts dispose.
            try {
                agent = Class.forName(lttngAgentClass);
                Method method = agent.getDeclaredMethod("getLTTngAgent");
                method.invoke(null);
                LOG.info("Successfully initialized LTTng Agent for tracing.");
            } catch (Exception e) {
                LOG.warn("Error initializing LTTng Agent. Ensure that LTTng is installed and required dependencies are in class path of the application.", e);
            }
        }
    }

    @PreDestroy
    public void cleanup() {
        LOG.debug("Cleaning up Tracing Configuration");
        // agent is null when tracing was disabled or the class could not be loaded, which skips
        // disposal.
        if (enableLTTngTracing && agent != null) {
            try {
                Method method = agent.getDeclaredMethod("dispose");
                method.invoke(null);
            } catch (Exception e) {
                LOG.warn("Error when cleaning up LTTng agent.", e);
            }
        }
    }
}
