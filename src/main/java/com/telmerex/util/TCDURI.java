package com.telmerex.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A URI of an item in content delivery: publication, item type and one or more item ids (a
 * component presentation has two: component and template), with an optional binary variant.
 * Its string form, e.g. {@code tcd:5-66-1168231104576}, is what references store.
 */
public class TCDURI implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String NAMESPACE = "tcd";

    private final int publicationId;

    private final long itemType;

    private final long[] itemIds;

    private final String variantId;

    public TCDURI(int publicationId, long itemType, int itemId) {
        this(publicationId, itemType, itemId, null);
    }

    public TCDURI(int publicationId, long itemType, int itemId, String variantId) {
        this.publicationId = publicationId;
        this.itemType = itemType;
        this.itemIds = new long[]{itemId};
        // An empty variant is the same binary as no variant.
        this.variantId = variantId == null || variantId.isEmpty() ? null : variantId;
    }

    public TCDURI(int publicationId, long itemType, long[] itemIds) {
        this.publicationId = publicationId;
        this.itemType = itemType;
        this.itemIds = itemIds.clone();
        this.variantId = null;
    }

    /**
     * The item type of the content manager URI is taken over as it is (schema 8, structure group 4).
     */
    public TCDURI(TCMURI tcmuri) {
        this(tcmuri.getPublicationId(), tcmuri.getItemType(), tcmuri.getItemId());
    }

    public int getPublicationId() {
        return publicationId;
    }

    public long getItemType() {
        return itemType;
    }

    public int getItemId() {
        return (int) itemIds[0];
    }

    public long[] getItemIds() {
        return itemIds.clone();
    }

    public String getVariantId() {
        return variantId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TCDURI)) {
            return false;
        }
        TCDURI other = (TCDURI) o;
        return publicationId == other.publicationId && itemType == other.itemType
                && Arrays.equals(itemIds, other.itemIds) && Objects.equals(variantId, other.variantId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(publicationId, itemType, Arrays.hashCode(itemIds), variantId);
    }

    @Override
    public String toString() {
        String ids = Arrays.stream(itemIds).mapToObj(Long::toString).collect(Collectors.joining(","));
        String uri = NAMESPACE + ":" + publicationId + "-" + ids + "-" + itemType;
        return variantId == null ? uri : uri + "#" + variantId;
    }
}
