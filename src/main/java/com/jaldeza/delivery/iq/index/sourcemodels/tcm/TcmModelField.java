package com.jaldeza.delivery.iq.index.sourcemodels.tcm;

import java.util.Objects;

/**
 * A field named in a TCM schema, by its key path (parts joined with "+") and its type.
 * Two fields are equal when name and type are.
 */
public class TcmModelField {

    private String name;
    private final TcmModelFieldType type;

    public TcmModelField(String name, TcmModelFieldType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TcmModelFieldType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TcmModelField)) {
            return false;
        }
        TcmModelField that = (TcmModelField) o;
        return Objects.equals(name, that.name) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
