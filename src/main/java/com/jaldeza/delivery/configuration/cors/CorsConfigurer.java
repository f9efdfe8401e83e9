/*
 * Turns the settings gathered by CorsAppPropConfigurationLoader into Spring MVC CORS mappings. The
 * WebMvcConfigurer bean reads the loader's CorsSettings only when Spring calls addCorsMappings, so
 * the loader must already be injected and configured by then. When CORS is disabled, no mapping is
 * registered at all.
 */
package com.jaldeza.delivery.configuration.cors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * Configures CORS based on settings in <code>application.properties</code>.
 */
@Configuration
@ComponentScan("com.jaldeza.delivery.configuration.cors")
public class CorsConfigurer {
    private static final Logger LOG = LoggerFactory.getLogger(CorsConfigurer.class);
    
    private CorsAppPropConfigurationLoader corsConfigurationLoader;

    @Bean
    public WebMvcConfigurer webMvcConfigurer() {

        // The anonymous adapter keeps no state of its own; it looks the settings up on each
        // callback through the injected loader.
        return new WebMvcConfigurerAdapter() {
            @Override
            public void addCorsMappings(final CorsRegistry registry) {
                final CorsSettings corsSettings = corsConfigurationLoader.getCorsSettings();
                // The loader also leaves this false when cors.constraints.enabled is missing or
                // not true, and the other fields then stay unset.
                if (!corsSettings.isEnabled()) {
                    LOG.info("CORS settings reading is disabled, CORS is not restricted.");
                    return;
                }
                configureCors(registry, corsSettings);
            }
        };
    }

    void configureCors(final CorsRegistry registry, final CorsSettings corsSettings) {
        // Settings hold max age in milliseconds while the registry takes seconds, so integer
        // division is used: 1800000 becomes 1800, and 1500 would become 1. Null header or origin
        // arrays fall back to the values given here.
        registry.addMapping(corsSettings.getMappings())
                .allowedMethods(corsSettings.getMethods())
                .allowCredentials(corsSettings.isAllowCredentials())
                .exposedHeaders(corsSettings.getExposedHeaders())
                .maxAge(corsSettings.getMaxAge() / 1000)
                .allowedHeaders(corsSettings.getHeaders() != null ? corsSettings.getHeaders() : new String[]{"*"})
                // Spring 4.3 matches origins exactly, or any origin for "*".
                .allowedOrigins(corsSettings.getAllowedOriginPatterns() != null ? corsSettings.getAllowedOriginPatterns() : new String[]{"https://*"});
        LOG.debug("CORS settings {} applied", corsSettings);
    }

    /**
     * Setter injection fills the field that the adapter callback dereferences.
     */
    @Autowired
    void setCorsConfigurationLoader(final CorsAppPropConfigurationLoader corsConfigurationLoader) {
        this.corsConfigurationLoader = corsConfigurationLoader;
    }
}
