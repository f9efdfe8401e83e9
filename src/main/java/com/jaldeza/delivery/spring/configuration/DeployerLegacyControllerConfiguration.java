/*
 * Registers the legacy deployer's web controllers by pulling in the state store database
 * configuration and scanning the controller package lazily. Any @Configuration classes found there
 * are skipped, and path-extension content negotiation is turned off.
 */
package com.jaldeza.delivery.spring.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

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
class DeployerLegacyControllerConfiguration extends WebMvcConfigurerAdapter {

    /**
     * Requested items such as content/meta.xml name the item, not the format of the answer.
     */
    @Override
    public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
        // Without this, a request ending in .xml would choose the response media type from that
        // suffix rather than from the Accept header.
        configurer.favorPathExtension(false);
    }

}
