package com.jaldeza.delivery.common.utils;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Date formats of the query language: dates go to the services in UTC as yyyy-MM-dd'T'HH:mm:ss'Z',
 * the form the index models store.
 */
public final class DateUtils {

    public static final DateTimeFormatter DEFAULT_DATE_TIME_FORMAT = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    private static final DateTimeFormatter UTC_DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private DateUtils() {
    }

    /**
     * Turns a date in the default format (with any offset) into the same instant in UTC.
     *
     * @param date date in {@link #DEFAULT_DATE_TIME_FORMAT}
     * @return the date as yyyy-MM-dd'T'HH:mm:ss'Z'
     */
    public static String getFormattedDate(final String date) {
        return OffsetDateTime.parse(date, DEFAULT_DATE_TIME_FORMAT).withOffsetSameInstant(ZoneOffset.UTC).format(UTC_DATE_TIME_FORMAT);
    }
}
