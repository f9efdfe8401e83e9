/*
 * Unchecked error for invalid query field values or types.
 */
package com.jaldeza.delivery.iq.query.field;

public class FieldException extends RuntimeException {
    public FieldException(String message) {
        super(message);
    }
}
