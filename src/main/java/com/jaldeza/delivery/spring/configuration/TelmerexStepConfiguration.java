package com.jaldeza.delivery.spring.configuration;

import com.jaldeza.delivery.spring.provider.ApplicationContextBeanProvider;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Configuration class contains application configuration
 *
 */
@Configuration
@Import({
        // The scan below skips classes annotated with @Configuration, so any configuration class
        // this setup needs has to be listed in this import to be registered.
        DeployerLockRegistryConfiguration.class,
        ApplicationContextBeanProvider.class,
})
@ComponentScan(
        basePackages = {
                "com.telmerex.deployer",
                "com.jaldeza.delivery.deployer.steps",
                "com.jaldeza.delivery.deployer.binarystorage",
                "com.jaldeza.delivery.deployer.configuration",
                "com.jaldeza.delivery.deployer.legacy.transport"
        },
        excludeFilters = {
                @ComponentScan.Filter(Configuration.class)
        }
)
public class TelmerexStepConfiguration {
    // No other "bean" needed here, everything is a component and we get that from component scanning

}
