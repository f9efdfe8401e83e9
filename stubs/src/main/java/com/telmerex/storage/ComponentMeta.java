/*
 * Stand-in for the content storage library's component meta (the maker's broker/storage library,
 * not published): read back from the meta.properties of a stored component.
 */
package com.telmerex.storage;

import java.util.Properties;

public class ComponentMeta {

    private final Properties meta;

    public ComponentMeta(Properties meta) {
        this.meta = meta;
    }

    public boolean isMultimedia() {
        return Boolean.parseBoolean(meta.getProperty("multimedia"));
    }
}
