package com.telmerex.util;

/**
 * Helpers for URIs used in file and folder names.
 */
public final class URIUtils {

    private URIUtils() {
    }

    /**
     * @return the URI with ':' replaced by '_', e.g. "tcm_5-123" for tcm:5-123
     */
    public static String createFileSafeName(TCMURI uri) {
        return createFileSafeName(uri.toString());
    }

    /**
     * @return the text with ':' replaced by '_', e.g. "tcm_5-123" for "tcm:5-123"
     */
    public static String createFileSafeName(String uri) {
        return uri.replace(':', '_');
    }
}
