package com.jaldeza.delivery.deployer.configuration.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import org.slf4j.Marker;

/**
 * Downgrades "Violation of PRIMARY KEY constraint" errors logged by SqlExceptionHelper to warnings.
 */
public class CustomLogbackFilter extends TurboFilter {
    /**
     * An entry point of the filter.
     * Before all the message will be printed into the log, we check here for the error messages which we are interested not to see.
     * @param marker        the marker data specific to this log statement
     * @param logger        the Logger to be consulted for turbo filtering
     * @param level         the level of the logging statement
     * @param format        the format of the message
     * @param params        array of parameters, if any, associated with the message
     * @param t             the Throwable associated with the log event, or null if there is none
     *
     * @return - reply denying the error message (after logging it as a warning) or neutral otherwise
     */
    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level, String format, Object[] params, Throwable t) {
        if (isExceptionFromSqlExceptionHelper(logger, level, format)) {
            // Re-logging at WARN passes through this filter again, but the ERROR check below stops
            // it matching a second time.
            logger.warn(marker, format, params);
            // DENY drops the original ERROR event so only the warning copy is written.
            return FilterReply.DENY;
        }

        return FilterReply.NEUTRAL;
    }

    /**
     * Verify if exception is from SqlExceptionHelper.
     * @param logger        the Logger to be consulted for turbo filtering
     * @param level         the level of the logging statement
     * @param format        the format of the message
     * @return boolean if class is SqlExceptionHelper with ERROR level
     * and contains "Violation of PRIMARY KEY constraint" messages
     */
    private boolean isExceptionFromSqlExceptionHelper(Logger logger, Level level, String format) {

        // Matching uses the raw format string before parameters are substituted, so the phrase
        // must be literal text in the format. The logger name matches by substring, whatever its
        // package.
        return logger != null
                && format != null
                && logger.getName().contains("SqlExceptionHelper")
                && Level.ERROR.equals(level)
                && format.contains("Violation of PRIMARY KEY constraint");
    }
}
