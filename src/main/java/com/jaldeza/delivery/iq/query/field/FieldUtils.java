/*
 * Maps a Java value to its EntityFieldType so that query fields can record what kind of data they
 * hold. Only String, OffsetDateTime, Integer, Long, Float and Double are accepted.
 */
package com.jaldeza.delivery.iq.query.field;

import com.jaldeza.delivery.iq.api.common.EntityFieldType;

import java.time.OffsetDateTime;

public class FieldUtils {
    static EntityFieldType detectType(Object fieldValue) throws FieldException {
        if (fieldValue instanceof String) {
            return EntityFieldType.STRING;
        } else if (fieldValue instanceof OffsetDateTime) {
            return EntityFieldType.DATE;
        } else if (fieldValue instanceof Integer) {
            return EntityFieldType.INTEGER;
        } else if (fieldValue instanceof Long) {
            return EntityFieldType.LONG;
        } else if (fieldValue instanceof Float) {
            return EntityFieldType.FLOAT;
        } else if (fieldValue instanceof Double) {
            return EntityFieldType.DOUBLE;
        } else {
            throw new FieldException("Unhandled type. Class" + fieldValue.getClass());
        }
    }
}
