/*
 * Chooses how URIs that match no configured pattern are handled, parsed from a property string
 * ignoring case.
 */
package com.jaldeza.delivery.configuration.ssrf;

public enum UnknownUriBehavior {
    PROCESS, THROW_EXCEPTION;

    /**
     * For example, "process" gives PROCESS; null, empty or unknown text falls back to
     * THROW_EXCEPTION.
     */
    public static UnknownUriBehavior fromConfigValue(String value) {
        if (value == null || value.isEmpty()) {
            return THROW_EXCEPTION;
        } else {
            for (UnknownUriBehavior val : values()) {
                if (val.name().equalsIgnoreCase(value)) {
                    return val;
                }
            }
        }
        return THROW_EXCEPTION;
    }
}
