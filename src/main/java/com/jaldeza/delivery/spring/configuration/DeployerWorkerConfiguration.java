/*
 * Spring setup for the deployer worker: it imports the worker queue configuration, scans the
 * engine and actor packages for components, and supplies the Akka actor system those components
 * use.
 */
package com.jaldeza.delivery.spring.configuration;

import akka.actor.ActorSystem;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({DeployerWorkerQueueConfiguration.class})
@ComponentScan(basePackages = {
        "com.jaldeza.delivery.deployer.engine",
        "com.jaldeza.delivery.deployer.actor.spring",
    },
    excludeFilters = {@ComponentScan.Filter(Configuration.class)})
public class DeployerWorkerConfiguration {

    /**
     * The actor system the pipeline actors run in; it is terminated when the context closes.
     */
    @Bean(destroyMethod = "terminate")
    public ActorSystem actorSystem() {
        // Each context creates one actor system, named Deployer.
        return ActorSystem.create("Deployer");
    }
}
