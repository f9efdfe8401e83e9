/*
 * Keeps a value as text and parses it into the asked type on every call; nothing is cached. The
 * number and boolean readers trim the text first, so " 42 " reads as 42L. Null text gives null
 * from every reader and makes isNull true.
 */
package com.jaldeza.delivery.configuration.values;

import com.jaldeza.delivery.configuration.Value;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Objects;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * A value held as text and parsed to the asked type on each call. A text that does not parse to the asked
 * number type throws NumberFormatException; a date is read in the XML Schema dateTime form.
 */
public class StringValue implements Value {

    private static final long serialVersionUID = 1L;

    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    @Override
    public String asString() {
        return value;
    }

    @Override
    public Long asLong() {
        // Long.valueOf rejects fractions, so "12.5" throws NumberFormatException here; asDouble or
        // asBigDecimal read it.
        return value == null ? null : Long.valueOf(value.trim());
    }

    @Override
    public BigInteger asBigInteger() {
        return value == null ? null : new BigInteger(value.trim());
    }

    @Override
    public Double asDouble() {
        return value == null ? null : Double.valueOf(value.trim());
    }

    @Override
    public BigDecimal asBigDecimal() {
        return value == null ? null : new BigDecimal(value.trim());
    }

    @Override
    public Boolean asBoolean() {
        // Boolean.valueOf never throws: only "true", case ignored, gives true, and any other text
        // gives false.
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    @Override
    public Calendar asDate() {
        if (value == null) {
            return null;
        }
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(value.trim()).toGregorianCalendar();
        } catch (DatatypeConfigurationException e) {
            // The checked exception is rethrown unchecked so asDate keeps the signature Value
            // declares.
            throw new IllegalStateException("No XML datatype factory available", e);
        }
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    @Override
    public boolean equals(Object o) {
        // getClass requires the exact same class, so BooleanValue(true) and StringValue("true")
        // are not equal even though both hold "true".
        return o != null && getClass() == o.getClass() && Objects.equals(value, ((StringValue) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        // Returns null when the text is null.
        return value;
    }
}
