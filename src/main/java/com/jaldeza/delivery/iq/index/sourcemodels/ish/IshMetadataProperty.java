/*
 * Wraps one metadata value from the exported JSON together with the Java class of the constructor
 * that received it. IshModel maps that class to an index field type when the schema has no entry
 * for the property.
 */
package com.jaldeza.delivery.iq.index.sourcemodels.ish;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * Container for metadata properties
 */
public class IshMetadataProperty {

    /**
     * Design for lenient de-serialization
     */
    private Object value;

    private Type type;

    /**
     * Number.class has no case in IshModel's type mapping, so values stored through this
     * constructor are indexed as STRING.
     */
    @JsonCreator
    public IshMetadataProperty(Number value) {
        this.value = value;
        setType(Number.class);
    }

    @JsonCreator
    public IshMetadataProperty(Integer value) {
        this.value = value;
        setType(Integer.class);
    }

    @JsonCreator
    public IshMetadataProperty(Date value) {
        this.value = value;
        setType(Date.class);
    }

    @JsonCreator
    public IshMetadataProperty(String value) {
        this.value = value;
        setType(String.class);
    }

    @JsonCreator
    public IshMetadataProperty(Object value) {
        this.value = value;
        setType(Object.class);
    }

    @JsonCreator
    public IshMetadataProperty(List value) {
        this.value = value;
        setType(List.class);
    }

    public Object getValue() {
        return value;
    }

    /**
     * Changes only the value; the recorded type stays as the constructor set it.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
