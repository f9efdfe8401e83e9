/*
 * Names TCM field types; getType matches case-insensitively and returns text for unknown or null
 * input.
 */
package com.jaldeza.delivery.iq.index.sourcemodels.tcm;

public enum TcmModelFieldType {
    text,
    number,
    date,
    list;

    public static TcmModelFieldType getType(String value) {
        for (TcmModelFieldType v : values())
            if (v.toString().equalsIgnoreCase(value)) return v;
        return text;
    }
}
