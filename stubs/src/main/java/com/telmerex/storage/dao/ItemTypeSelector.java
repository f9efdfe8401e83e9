/*
 * Stand-in for the content storage library's item type selector (the maker's broker/storage
 * library, not published).
 */
package com.telmerex.storage.dao;

import com.telmerex.storage.StorageTypeMapping;

public enum ItemTypeSelector {
    COMPONENT(StorageTypeMapping.COMPONENT_META);

    private final StorageTypeMapping mapping;

    ItemTypeSelector(StorageTypeMapping mapping) {
        this.mapping = mapping;
    }

    public StorageTypeMapping getMapping() {
        return mapping;
    }
}
