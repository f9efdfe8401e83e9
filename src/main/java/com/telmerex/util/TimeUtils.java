package com.telmerex.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for time values written in configuration.
 */
public final class TimeUtils {
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)?");

    private TimeUtils() {
    }

    /**
     * Converts a time such as "500", "500ms", "2s", "5m", "1h" or "1d" to milliseconds; a plain
     * number means milliseconds.
     *
     * @param time the time as written in configuration
     * @return the time in milliseconds, or 0 if it can not be read
     */
    public static long convertTimeToMs(String time) {
        if (time == null) {
            return 0;
        }
        Matcher matcher = TIME_PATTERN.matcher(time.trim().toLowerCase(Locale.ROOT));
        if (!matcher.matches()) {
            return 0;
        }
        long value;
        try {
            value = Long.parseLong(matcher.group(1));
        } catch (NumberFormatException e) {
            return 0;
        }
        String unit = matcher.group(2) == null ? "ms" : matcher.group(2);
        switch (unit) {
            case "s":
                return value * 1000L;
            case "m":
                return value * 60_000L;
            case "h":
                return value * 3_600_000L;
            case "d":
                return value * 86_400_000L;
            default:
                return value;
        }
    }
}
