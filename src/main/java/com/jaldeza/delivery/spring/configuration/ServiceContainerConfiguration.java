package com.jaldeza.delivery.spring.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration that registers the service controllers.
 */
@Configuration
@ComponentScan("com.jaldeza.delivery.controller")
public class ServiceContainerConfiguration {
}
