package com.jaldeza.delivery.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the ids of external (ECL) taxonomies: {@code ecl:<publication>-<connector namespace>-<item>},
 * e.g. "ecl:5-pparty-Animals-Concept-data" has the connector namespace "pparty".
 */
public final class TaxonomyParser {

    private static final Pattern ECL_URI_PATTERN = Pattern.compile("ecl:(\\d+)-([^-]+)-(.+)");

    private TaxonomyParser() {
    }

    /**
     * @throws IllegalArgumentException for null, "ecl:null" or an id of another form
     */
    public static EclUri decodeECLUri(String eclUri) {
        Matcher matcher = eclUri == null ? null : ECL_URI_PATTERN.matcher(eclUri);
        if (matcher == null || !matcher.matches()) {
            throw new IllegalArgumentException("Provided ECL URI has wrong format: " + eclUri);
        }
        return new EclUri(Integer.parseInt(matcher.group(1)), matcher.group(2), matcher.group(3));
    }

    /**
     * The parts of an ECL id.
     */
    public static final class EclUri {
        private final int publicationId;
        private final String connectorNamespaceId;
        private final String itemId;

        EclUri(int publicationId, String connectorNamespaceId, String itemId) {
            this.publicationId = publicationId;
            this.connectorNamespaceId = connectorNamespaceId;
            this.itemId = itemId;
        }

        public int getPublicationId() {
            return publicationId;
        }

        public String getConnectorNamespaceId() {
            return connectorNamespaceId;
        }

        public String getItemId() {
            return itemId;
        }
    }
}
