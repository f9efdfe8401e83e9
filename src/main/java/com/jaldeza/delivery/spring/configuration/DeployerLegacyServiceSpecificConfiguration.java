/*
 * Scans the legacy deployer rendering package for Spring components, excluding any @Configuration
 * classes found there so this scan picks up only ordinary components.
 */
package com.jaldeza.delivery.spring.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(
        basePackages = {
                "com.jaldeza.delivery.deployer.legacy.rendering"
        },
        excludeFilters = {
                @ComponentScan.Filter(Configuration.class)
        })
class DeployerLegacyServiceSpecificConfiguration {
}
