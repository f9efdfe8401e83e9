package com.jaldeza.delivery.spring.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * This configuration class loads up the Queue specific configuration
 */
@Configuration
@Import(QueueConfiguration.class)
@ComponentScan(basePackages = {
        "com.jaldeza.delivery.deployer.worker.queue"
}, excludeFilters = @ComponentScan.Filter(Configuration.class))
public class DeployerWorkerQueueConfiguration {
}
