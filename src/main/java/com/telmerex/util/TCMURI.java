package com.telmerex.util;

import java.text.ParseException;

/**
 * A URI in the {@code tcm} namespace. It is a {@link CMURI}, so the two compare equal for the same item.
 */
public class TCMURI extends CMURI {

    public static final String NAMESPACE = "tcm";

    public static final TCMURI NULL_URI = new TCMURI(0, 0, 0, 0);

    public TCMURI(String uri) throws ParseException {
        super(uri);
        if (!NAMESPACE.equals(getNamespace())) {
            throw new ParseException("Not a tcm URI: " + uri, 0);
        }
    }

    public TCMURI(int publicationId, int itemId, int itemType, int version) {
        super(NAMESPACE, publicationId, itemId, itemType, version);
    }
}
