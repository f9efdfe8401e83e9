package com.jaldeza.delivery.iq.query.api;

/**
 * A facet asked for with a query: the field key to count values of, and how many of the most
 * frequent values to return.
 */
public class Facet {

    private final String value;
    private final int size;

    public Facet(String value, int size) {
        this.value = value;
        this.size = size;
    }

    public String getValue() {
        return value;
    }

    public int getSize() {
        return size;
    }
}
