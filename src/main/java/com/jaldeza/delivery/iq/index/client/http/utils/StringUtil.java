package com.jaldeza.delivery.iq.index.client.http.utils;

public class StringUtil {

    private StringUtil() {
    }

    /**
     * Joins the items with the separator, e.g. {"a","b"} and "," give "a,b"; an empty array gives "".
     */
    public static String join(String[] array, String separator) {
        return String.join(separator, array);
    }
}
