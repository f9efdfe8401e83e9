/*
 * Reads the ssrf.* Spring properties once after injection. When the feature flag is on, it turns
 * them into a UriRestrictions object and installs it as the shared instance through
 * UriRestrictions.setInstance. Values go from the injected strings into an SsrfSecuritySettings
 * holder, which is read back to fill the restrictions and is logged at the end. When the flag is
 * off, nothing is installed and whatever instance UriRestrictions already holds stays in place.
 * The package-private setters let the four strings be set directly before readConfiguration is
 * called without a Spring context.
 */
package com.jaldeza.delivery.configuration.ssrf;

import com.jaldeza.delivery.security.uri.processor.UriRestrictions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ComponentScan("com.jaldeza.delivery.configuration.ssrf")
@PropertySource(value = "classpath:/application.properties", ignoreResourceNotFound = true)
public class SsrfAppPropConfigurationLoader {

    private static final Logger LOG = LoggerFactory.getLogger(SsrfAppPropConfigurationLoader.class);
    /**
     * Shared zero-length array, used both as the no-patterns result and as the type template for
     * List.toArray.
     */
    private static final String[] NONE = new String[]{};
    /**
     * Possessive one-or-more whitespace, so runs of spaces, tabs or newlines each act as a single
     * separator between patterns.
     */
    private static final Pattern SPACE_REGEXP = Pattern.compile("\\s++");

    /**
     * Parsed with Boolean.parseBoolean, so only "true" in any letter case enables the constraints;
     * a missing or misspelled value disables them.
     */
    @Value("${ssrf.constraints.enabled:false}")
    private String ssrfConstraintsEnabled;

    @Value("${ssrf.process.unknown.uri:THROW_EXCEPTION}")
    private String ssrfProcessUnknownUri;

    @Value("${ssrf.allowed.patterns:}")
    private String ssrfAllowedPatterns;

    @Value("${ssrf.prohibited.patterns:}")
    private String ssrfProhibitedPatterns;

    @PostConstruct
    public void configure() {
        readConfiguration();
    }

    void readConfiguration() {
        SsrfSecuritySettings ssrfSecuritySettings = createSettings();
        ssrfSecuritySettings.setEnabled(Boolean.parseBoolean(ssrfConstraintsEnabled));
        if (!ssrfSecuritySettings.isEnabled()) {
            LOG.info("SSRF settings reading is disabled, Uri creation is not restricted.");
            return;
        }

        // The value is matched ignoring case, and an unrecognised value falls back to
        // THROW_EXCEPTION, so PROCESS must be spelled out to take effect.
        ssrfSecuritySettings.setUnknownUriBehavior(UnknownUriBehavior.fromConfigValue(ssrfProcessUnknownUri));

        String[] allowedPatterns = getOrDefaultArray(ssrfAllowedPatterns, NONE);
        ssrfSecuritySettings.setAllowedPatterns(allowedPatterns);

        String[] prohibitedPatterns = getOrDefaultArray(ssrfProhibitedPatterns, NONE);
        ssrfSecuritySettings.setProhibitedPatterns(prohibitedPatterns);

        // The restrictions object is filled completely before setInstance publishes it, so this
        // method never publishes a half-filled instance.
        UriRestrictions uriRestrictions = new UriRestrictions();
        // Only an explicit PROCESS turns processing on; otherwise the new object keeps its own
        // default.
        if (ssrfSecuritySettings.getUnknownUriBehavior() == UnknownUriBehavior.PROCESS) {
            uriRestrictions.setProcessingEnabled();
        }

        Arrays.stream(ssrfSecuritySettings.getAllowedPatterns()).forEach(uriRestrictions::addAllowed);

        Arrays.stream(ssrfSecuritySettings.getProhibitedPatterns()).forEach(uriRestrictions::addProhibited);

        UriRestrictions.setInstance(uriRestrictions);

        LOG.debug("SSRF settings {} applied", ssrfSecuritySettings);
    }

    SsrfSecuritySettings createSettings() {
        return new SsrfSecuritySettings();
    }

    /**
     * Splits a whitespace-separated list, e.g. "a b\t c" gives [a, b, c]; null or empty returns
     * defaultValue itself. A value that starts with whitespace yields an empty first entry,
     * because Pattern.split keeps a leading empty string but drops trailing ones.
     */
    String[] getOrDefaultArray(String value, String[] defaultValue) {
        Objects.nonNull(defaultValue);
        List<String> values = new ArrayList<>();
        if (value == null || value.isEmpty()) {
            return defaultValue;
        } else {
            for (String param : SPACE_REGEXP.split(value)) {
                values.add(param.trim());
            }
            // Passing the zero-length array makes toArray allocate a new String array of the
            // list's size.
            return values.toArray(defaultValue);
        }
    }

    void setSsrfConstraintsEnabled(String ssrfConstraintsEnabled) {
        this.ssrfConstraintsEnabled = ssrfConstraintsEnabled;
    }

    void setSsrfProcessUnknownUri(String ssrfProcessUnknownUri) {
        this.ssrfProcessUnknownUri = ssrfProcessUnknownUri;
    }

    void setSsrfAllowedPatterns(String ssrfAllowedPatterns) {
        this.ssrfAllowedPatterns = ssrfAllowedPatterns;
    }

    void setSsrfProhibitedPatterns(String ssrfProhibitedPatterns) {
        this.ssrfProhibitedPatterns = ssrfProhibitedPatterns;
    }

}
