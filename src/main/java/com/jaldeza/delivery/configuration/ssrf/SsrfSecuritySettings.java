/*
 * Mutable holder for the parsed SSRF options: the loader fills it, then reads it back to build the
 * URI restrictions, and its toString feeds the loader's debug log.
 */
package com.jaldeza.delivery.configuration.ssrf;

import java.util.Arrays;

public class SsrfSecuritySettings {
    private boolean enabled;
    /**
     * Null until set; the getters hand out the stored arrays themselves, not copies.
     */
    private String[] allowedPatterns;
    private String[] prohibitedPatterns;
    /**
     * Defaults to PROCESS here, but the loader always overwrites it from configuration when the
     * constraints are enabled.
     */
    private UnknownUriBehavior unknownUriBehavior = UnknownUriBehavior.PROCESS;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public UnknownUriBehavior getUnknownUriBehavior() {
        return unknownUriBehavior;
    }

    public void setUnknownUriBehavior(UnknownUriBehavior unknownUriBehavior) {
        this.unknownUriBehavior = unknownUriBehavior;
    }

    public String[] getAllowedPatterns() {
        return allowedPatterns;
    }

    public void setAllowedPatterns(String[] allowedPatterns) {
        this.allowedPatterns = allowedPatterns;
    }

    public String[] getProhibitedPatterns() {
        return prohibitedPatterns;
    }

    public void setProhibitedPatterns(String[] prohibitedPatterns) {
        this.prohibitedPatterns = prohibitedPatterns;
    }

    @Override
    public String toString() {
        // Disabled settings print an empty flag, e.g. SsrfSecuritySettings{, allowed=[a],
        // prohibited=null, unknownUri=PROCESS}.
        return "SsrfSecuritySettings{" + (enabled ? "enabled" : "") +
                ", allowed=" + Arrays.toString(allowedPatterns) +
                ", prohibited=" + Arrays.toString(prohibitedPatterns) +
                ", unknownUri=" + unknownUriBehavior + "}";
    }
}
