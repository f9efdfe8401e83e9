/*
 * Metadata value paired with a coarse type tag. The public constructor and fromObject both
 * classify by runtime class in the same order: List, LocalDateTime, Number, String, then Object.
 * The typed factories set the tag without checking. Jackson builds instances through fromObject.
 */
package com.jaldeza.delivery.iq.index.sourcemodels;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.util.List;

public class MetadataProperty {

    private Object value;
    private Type type;


    /**
     * Classifies the value by its runtime class; a null value throws a NullPointerException at
     * getClass. For example, an Integer 5 is tagged Number.class and an ArrayList is tagged
     * List.class.
     */
    public MetadataProperty(Object value) {
        this.value = value;
        if (List.class.isAssignableFrom(value.getClass()))
            setType(List.class);
        else if (LocalDateTime.class.isAssignableFrom(value.getClass())) {
            setType(LocalDateTime.class);
        } else if (Number.class.isAssignableFrom(value.getClass())) {
            setType(Number.class);

        } else if (String.class.isAssignableFrom(value.getClass())) {
            setType(String.class);
        } else
            setType(Object.class);
    }

    /**
     * Package-private; the type passed in is stored as is, with no check against the value.
     */
    MetadataProperty(Object value, Class type) {
        this.value = value;
        setType(type);
    }


    /**
     * Jackson hands this method the already-read value; a JSON object arrives as a Map and so
     * falls through to Object.class.
     */
    @JsonCreator
    public static MetadataProperty fromObject(Object value) {
        // The checks must stay in the same order as the public constructor so that both paths give
        // the same tag for the same value.
        if (List.class.isAssignableFrom(value.getClass()))
            return fromList((List) value);
        else if (LocalDateTime.class.isAssignableFrom(value.getClass())) {
            return fromDate((LocalDateTime) value);
        } else if (Number.class.isAssignableFrom(value.getClass())) {
            return fromNumber((Number) value);

        } else if (String.class.isAssignableFrom(value.getClass())) {
            return fromString((String) value);
        } else
            return new MetadataProperty(value, Object.class);
    }


    /**
     * Tags the value Number.class whatever its concrete class, for example Long or Double.
     */
    public static MetadataProperty fromNumber(Number value) {
        return new MetadataProperty(value, Number.class);
    }

    public static MetadataProperty fromDate(LocalDateTime value) {
        return new MetadataProperty(value, LocalDateTime.class);
    }

    public static MetadataProperty fromString(String value) {
        return new MetadataProperty(value, String.class);
    }

    public static MetadataProperty fromList(List value) {
        return new MetadataProperty(value, List.class);
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "MetadataProperty{" +
                "value=" + value +
                ", type=" + type +
                '}';
    }
}
