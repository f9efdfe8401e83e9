/*
 * Stand-in for the content storage library's storage type mapping (the maker's broker/storage
 * library, not published). Each kind of stored item has its folder in a publication of the
 * file-system content storage (FSStore).
 */
package com.telmerex.storage;

public enum StorageTypeMapping {
    PUBLICATION("publications"),
    PAGE_META("pages"),
    COMPONENT_META("components"),
    COMPONENT_PRESENTATION("componentpresentations"),
    BINARY_META("binaries"),
    BINARY_CONTENT("files"),
    SCHEMA("schemas"),
    TEMPLATE("templates"),
    STRUCTURE_GROUP("structuregroups"),
    TAXONOMY("taxonomies"),
    REFERENCE_ENTRY("references"),
    /** Content data (JSON) of pages, components and component presentations, kept with their item. */
    CONTENT(null);

    private final String folder;

    StorageTypeMapping(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }

    /**
     * The mapping of a delivery item type as found in a TCDURI.
     */
    public static StorageTypeMapping forItemType(long itemType) {
        if (itemType == 1L) return PUBLICATION;
        if (itemType == 4L) return STRUCTURE_GROUP;
        if (itemType == 8L) return SCHEMA;
        if (itemType == 160L) return TEMPLATE;
        if (itemType == 73014444080L) return COMPONENT_PRESENTATION;
        if (itemType == 206158430224L) return COMPONENT_META;
        if (itemType == 481036337168L) return BINARY_META;
        if (itemType == 1168231104576L) return PAGE_META;
        if (itemType == 281474976710720L) return TAXONOMY;
        throw new IllegalArgumentException("Unknown item type " + itemType);
    }
}
