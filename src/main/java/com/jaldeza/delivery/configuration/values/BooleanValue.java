package com.jaldeza.delivery.configuration.values;

/**
 * A boolean value; read as text it is "true" or "false".
 */
public class BooleanValue extends StringValue {

    private static final long serialVersionUID = 1L;

    public BooleanValue(boolean value) {
        super(String.valueOf(value));
    }
}
