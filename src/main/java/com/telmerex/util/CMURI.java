/*
 * Parses and prints content manager URIs of the form namespace:publication-item[-type][-vVersion].
 * The string constructor fills the fields from the regex groups, defaulting the item type to 16
 * and the version to 0, and records whether a type was written so toString() can give the same
 * form back. The field constructor always marks the type as not written. equals and hashCode leave
 * that flag out, so tcm:5-11 and tcm:5-11-16 are equal and hash alike while printing differently.
 */
package com.telmerex.util;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A content manager URI: {@code namespace:publication-item[-type][-vVersion]}, e.g. {@code tcm:5-66560-64}.
 * The item type is 16 (component) when it is left out; {@link #toString()} gives it back as it was written
 * ({@code tcm:5-11} and {@code tcm:5-11-16} are equal, but keep their own form).
 */
public class CMURI implements Serializable {

    public static final int DEFAULT_ITEM_TYPE = 16;

    /**
     * Publication and item ids may carry a minus sign, type and version may not; the whole trimmed
     * text must match, so any trailing text fails.
     */
    private static final Pattern URI_PATTERN = Pattern.compile("([A-Za-z]+):(-?\\d+)-(-?\\d+)(?:-(\\d+))?(?:-v(\\d+))?");

    private final String namespace;
    private final int publicationId;
    private final int itemId;
    private final int itemType;
    private final int version;
    private final boolean itemTypeWritten;

    public CMURI(String uri) throws ParseException {
        // A null input gets no matcher and takes the same ParseException path as text that does
        // not match.
        Matcher matcher = uri == null ? null : URI_PATTERN.matcher(uri.trim());
        if (matcher == null || !matcher.matches()) {
            throw new ParseException("Not a valid CM URI: " + uri, 0);
        }
        this.namespace = matcher.group(1);
        // Digits too large for an int make parseInt throw NumberFormatException, which is not a
        // ParseException.
        this.publicationId = Integer.parseInt(matcher.group(2));
        this.itemId = Integer.parseInt(matcher.group(3));
        // Example: tcm:5-66560-64 gives type 64, while tcm:5-11 gives 16 with the written flag
        // off.
        this.itemType = matcher.group(4) == null ? DEFAULT_ITEM_TYPE : Integer.parseInt(matcher.group(4));
        this.version = matcher.group(5) == null ? 0 : Integer.parseInt(matcher.group(5));
        this.itemTypeWritten = matcher.group(4) != null;
    }

    public CMURI(String namespace, int publicationId, int itemId, int itemType, int version) {
        this.namespace = namespace;
        this.publicationId = publicationId;
        this.itemId = itemId;
        this.itemType = itemType;
        this.version = version;
        // Built from fields, so toString() writes the type only when it differs from 16.
        this.itemTypeWritten = false;
    }

    public String getNamespace() {
        return namespace;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public int getItemId() {
        return itemId;
    }

    public int getItemType() {
        return itemType;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CMURI)) {
            return false;
        }
        CMURI other = (CMURI) o;
        // itemTypeWritten is not compared, so a URI with the default type written equals one
        // without it; hashCode leaves it out too, keeping the two consistent.
        return publicationId == other.publicationId && itemId == other.itemId && itemType == other.itemType
                && version == other.version && Objects.equals(namespace, other.namespace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, publicationId, itemId, itemType, version);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(namespace).append(':').append(publicationId).append('-').append(itemId);
        // Example: new CMURI("tcm:5-11-16") prints tcm:5-11-16 because the flag is set, while new
        // CMURI("tcm", 5, 11, 16, 0) prints tcm:5-11.
        if (itemType != DEFAULT_ITEM_TYPE || itemTypeWritten) {
            sb.append('-').append(itemType);
        }
        // Version 0, the default when no -v part was parsed, is never printed; a negative version
        // from the field constructor is dropped as well.
        if (version > 0) {
            sb.append("-v").append(version);
        }
        return sb.toString();
    }
}
