package com.jaldeza.delivery.spring.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(StateStoreDBConfiguration.class)
@ComponentScan(
        basePackages = {
                "com.jaldeza.delivery.deployer.legacy.endpoint.controller"
        },
        excludeFilters = {
                @ComponentScan.Filter(Configuration.class)
        },
        lazyInit = true)
class DeployerLegacyControllerConfiguration {


}
