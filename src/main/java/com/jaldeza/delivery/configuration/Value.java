package com.jaldeza.delivery.configuration;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;

/**
 * A single configuration value, readable as any of the supported types.
 */
public interface Value extends Serializable {

    String asString();

    Long asLong();

    BigInteger asBigInteger();

    Double asDouble();

    BigDecimal asBigDecimal();

    Boolean asBoolean();

    Calendar asDate();

    boolean isNull();
}
