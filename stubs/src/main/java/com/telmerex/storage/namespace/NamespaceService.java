/*
 * Stand-in for the content storage library's namespace service (the maker's broker/storage
 * library, not published): the namespace id comes from system property "content.storage.namespace"
 * (default 1, the content manager namespace).
 */
package com.telmerex.storage.namespace;

public class NamespaceService {

    public int getBaseNamespaceIdFromConfiguration() {
        return Integer.parseInt(System.getProperty("content.storage.namespace", "1"));
    }
}
