/*
 * Stands for an absent value. Each as-method returns null and isNull is true. Equality goes by
 * type, so all instances are equal, and the constant hash code keeps that in line with equals.
 * toString returns the text "null", while asString returns null itself.
 */
package com.jaldeza.delivery.configuration.values;

import com.jaldeza.delivery.configuration.Value;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;

/**
 * The absent value: every reading gives null, and all instances are equal.
 */
public class NullValue implements Value {

    private static final long serialVersionUID = 1L;

    @Override
    public String asString() {
        return null;
    }

    @Override
    public Long asLong() {
        return null;
    }

    @Override
    public BigInteger asBigInteger() {
        return null;
    }

    @Override
    public Double asDouble() {
        return null;
    }

    @Override
    public BigDecimal asBigDecimal() {
        return null;
    }

    @Override
    public Boolean asBoolean() {
        return null;
    }

    @Override
    public Calendar asDate() {
        return null;
    }

    @Override
    public boolean isNull() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also accepts subclasses, so any NullValue subclass equals any other
        // NullValue.
        return o instanceof NullValue;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "null";
    }
}
