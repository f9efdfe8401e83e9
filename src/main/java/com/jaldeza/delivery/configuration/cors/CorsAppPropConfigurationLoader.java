package com.jaldeza.delivery.configuration.cors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Loads setting from application.properties file. The following settings from file are loaded:
 * <ul>
 *     <li><b>cors.constraints.enabled</b> - true | false, disabled by default</li>
 *     <li><b>cors.mappings</b> - the path pattern CORS is applied to. By default - all resources "/**"</li>
 *     <li><b>cors.methods</b> - separated by space allowed HTTP methods. By default - "HEAD PATCH GET PUT POST DELETE"</li>
 *     <li><b>cors.allowedOriginPatterns</b> - separated by space access-from origins, by default all origins are allowed. On Spring 4.3 an origin matches
 *     only when it is written exactly (scheme, host and port) or as "*"; patterns such as the following match nothing:
 *     <ul>
 *         <li>http://*.acme.example allow only unsecure access from any sub-domain of acme.example</li>
 *         <li>*://staging.acme.example allow any protocol for the staging.acme.example domain</li>
 *         <li>and others</li>
 *     </ul>
 *     </li>
 *     <li><b>cors.headers</b> - separated by space allowed request headers. By default all header are allowed</li>
 *     <li><b>cors.allowCredentials</b> - true | false, allow to share cookie and/or authentication headers between hosts. By default - true, or false when all origins ("*") are allowed</li>
 *     <li><b>cors.exposedHeaders</b> - whitelist of non simple headers separated by space values, that can be exposed to the browser (for example - "Set-Cookie" or "Jwt-Token")</li>
 *     <li><b>cors.maxAge</b> - time in milliseconds, that preflight response will be cached in the browser, by default - 30 minutes</li>
 * </ul>
 */
@Configuration
@PropertySource(value = "classpath:/application.properties", ignoreResourceNotFound = true)
public class CorsAppPropConfigurationLoader {
    /**
     * Shared default array. It is handed to the settings itself, not a copy.
     */
    private static final String[] ANY = {"*"};
    /**
     * Splits on runs of whitespace. For example, "GET  POST" gives ["GET", "POST"].
     */
    private static final Pattern SPACE_REGEXP = Pattern.compile("\\s++");
    private final CorsSettings corsSettings = new CorsSettings();

    @Value("${cors.constraints.enabled:false}")
    private String enabled;
    @Value("${cors.mappings:/**}")
    private String mappings;
    @Value("${cors.methods:HEAD PATCH GET PUT POST DELETE}")
    private String methods;
    @Value("${cors.allowedOriginPatterns:*}")
    private String allowedOriginPatterns;
    @Value("${cors.headers:*}")
    private String headers;
    @Value("${cors.allowCredentials:}")
    private String allowCredentials;
    @Value("${cors.exposedHeaders:Authorization}")
    private String exposedHeaders;
    @Value("${cors.maxAge:1800000}")
    private long maxAge;

    @PostConstruct
    public void configure() {
        readConfiguration();
    }

    void readConfiguration() {
        // Any value other than "true" (case ignored) disables CORS. In that case the remaining
        // settings keep their defaults: null arrays, false and 0.
        corsSettings.setEnabled(Boolean.parseBoolean(enabled));
        if (!corsSettings.isEnabled()) {
            return;
        }
        corsSettings.setMappings(mappings);
        corsSettings.setMethods(getOrDefaultArray(methods, ANY));
        final String[] origins = getOrDefaultArray(allowedOriginPatterns, ANY);
        corsSettings.setAllowedOriginPatterns(origins);
        corsSettings.setHeaders(getOrDefaultArray(headers, ANY));
        corsSettings.setExposedHeaders(getOrDefaultArray(exposedHeaders, new String[]{"Authorization"}));
        corsSettings.setAllowCredentials(allowCredentials == null || allowCredentials.isEmpty()
                ? !Arrays.asList(origins).contains("*")
                : Boolean.parseBoolean(allowCredentials));
        corsSettings.setMaxAge(maxAge);
    }

    /**
     * For null or empty input the default array is returned as is. Leading whitespace produces an
     * empty first element, e.g. " GET" gives ["", "GET"]; trailing whitespace adds nothing.
     */
    String[] getOrDefaultArray(final String value, final String[] defaultValue) {
        final List<String> values = new ArrayList<>();
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        for (String param : SPACE_REGEXP.split(value)) {
            values.add(param.trim());
        }
        return values.toArray(new String[values.size()]);
    }


    /**
     * Returns the same mutable instance on every call.
     */
    public CorsSettings getCorsSettings() {
        return corsSettings;
    }

    /**
     * After changing this, readConfiguration has to run again before the settings reflect it.
     */
    void setEnabled(final String enabled) {
        this.enabled = enabled;
    }
}
