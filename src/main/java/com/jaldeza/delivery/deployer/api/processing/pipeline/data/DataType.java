/*
 * Step data value types, each pairing a DB state store flag with its Java class.
 */
package com.jaldeza.delivery.deployer.api.processing.pipeline.data;

public enum DataType {
    STRING(true, String.class),
    LONG(true, Long.class),
    DOUBLE(true, Double.class),
    BOOLEAN(true, Boolean.class),
    /**
     * Only BLOB cannot be stored, and its Java type is null, so check it before using getJavaType.
     */
    BLOB(false, null);

    private final boolean canBeStoredInDBStateStore;
    private final Class<?> javaType;

    DataType(boolean canBeStoredInDBStateStore, Class<?> javaType) {
        this.canBeStoredInDBStateStore = canBeStoredInDBStateStore;
        this.javaType = javaType;
    }

    public boolean canBeStoredInDBStateStore() {
        return canBeStoredInDBStateStore;
    }

    public Class<?> getJavaType() {
        return javaType;
    }
}
