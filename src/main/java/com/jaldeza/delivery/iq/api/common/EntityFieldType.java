/*
 * Enumerates the nine value kinds an entity field may hold.
 */
package com.jaldeza.delivery.iq.api.common;

public enum EntityFieldType {
	STRING, INTEGER, LONG, FLOAT, DOUBLE, BOOLEAN, DATE, BINARY, ARRAY;
}
