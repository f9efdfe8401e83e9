package com.jaldeza.delivery.service.plugin;

import java.util.Arrays;

public enum LoadingPhase {

    BEFORE_APP_INITIALIZED,
    AFTER_APP_INITIALIZED;

    /**
     * Resolves a phase by name, ignoring case; unknown or null names give AFTER_APP_INITIALIZED.
     */
    public static LoadingPhase fromString(String phase) {

        // Scans values() instead of valueOf, which throws on null or unknown names;
        // equalsIgnoreCase(null) is false.
        return Arrays.stream(LoadingPhase.values())
                .filter(value -> value.name().equalsIgnoreCase(phase))
                .findFirst()
                .orElse(AFTER_APP_INITIALIZED);
    }

}
