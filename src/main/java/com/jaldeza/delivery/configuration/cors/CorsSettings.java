/*
 * Plain holder for the CORS values that CorsAppPropConfigurationLoader reads and CorsConfigurer
 * applies. Setters are package-private, so only code in this package can change a value; code
 * elsewhere can only read through the public getters.
 */
package com.jaldeza.delivery.configuration.cors;

import java.util.Arrays;

/**
 * Represents settings for CORS mappings configuration
 */
public class CorsSettings {
    /**
     * Until set, this stays false and every array field stays null, which is also what the loader
     * leaves when CORS is disabled.
     */
    private boolean enabled;
    private String mappings;
    private String[] methods;
    private String[] allowedOriginPatterns;
    private String[] headers;
    /**
     * When the loader finds no explicit value, it stores true only if the origin list lacks "*".
     */
    private boolean allowCredentials;
    private String[] exposedHeaders;
    /**
     * Milliseconds; CorsConfigurer divides by 1000 before handing it to Spring, e.g. 1800000 gives
     * 1800 seconds.
     */
    private long maxAge;

    public boolean isEnabled() {
        return enabled;
    }

    public String getMappings() {
        return mappings;
    }

    public String[] getMethods() {
        return methods;
    }

    public String[] getAllowedOriginPatterns() {
        return allowedOriginPatterns;
    }

    public String[] getHeaders() {
        return headers;
    }

    public String[] getExposedHeaders() {
        return exposedHeaders;
    }

    public boolean isAllowCredentials() {
        return allowCredentials;
    }

    @Override
    public String toString() {
        // Arrays.toString prints array contents, and null arrays print as null; CorsConfigurer
        // logs this text at debug level.
        return (isEnabled() ? "enabled" : "disabled") +
                ", mappings='" + getMappings() + '\'' +
                ", methods=" + Arrays.toString(getMethods()) +
                ", allowedOriginPatterns=" + Arrays.toString(getAllowedOriginPatterns()) +
                ", headers=" + Arrays.toString(getHeaders()) +
                ", allowedCredentials=" + isAllowCredentials() +
                ", exposedHeaders=" + Arrays.toString(getExposedHeaders()) +
                ", maxAge=" + getMaxAge();
    }

    public long getMaxAge() {
        return maxAge;
    }

    void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    void setMappings(final String mappings) {
        this.mappings = mappings;
    }

    void setMethods(final String[] methods) {
        this.methods = methods;
    }

    void setAllowedOriginPatterns(final String[] allowedOriginPatterns) {
        this.allowedOriginPatterns = allowedOriginPatterns;
    }

    void setHeaders(final String[] headers) {
        this.headers = headers;
    }

    void setAllowCredentials(final boolean allowCredentials) {
        this.allowCredentials = allowCredentials;
    }

    void setExposedHeaders(final String[] exposedHeaders) {
        this.exposedHeaders = exposedHeaders;
    }

    void setMaxAge(final long maxAge) {
        this.maxAge = maxAge;
    }
}
