package com.jaldeza.web.client.impl.util;

/**
 * Stand-in for the web-client library's URL helper.
 */
public final class ClientsUtil {

    private ClientsUtil() {
    }

    public static String makeEndWithoutSlash(String url) {
        String result = url;
        while (result != null && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
