/*
 * Wires the legacy transport by scanning its package plus the binary storage and deployer
 * configuration packages.
 */
package com.jaldeza.delivery.spring.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(QueueConfiguration.class)
@ComponentScan(basePackages = {
        "com.jaldeza.delivery.deployer.legacy.transport",
        "com.jaldeza.delivery.deployer.binarystorage",
        "com.jaldeza.delivery.deployer.configuration"},
        excludeFilters = @ComponentScan.Filter(Configuration.class))
public class DeployerLegacyTransportConfiguration {
}
