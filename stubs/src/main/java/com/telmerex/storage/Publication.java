/*
 * Stand-in for the content storage library's publication record (the maker's broker/storage
 * library, not published).
 */
package com.telmerex.storage;

import java.io.Serializable;
import java.util.Properties;

public class Publication implements Serializable {

    private static final long serialVersionUID = 1L;

    private int namespaceId;
    private int publicationId;
    private int itemId;
    private String key;
    private String multimediaPath;
    private String multimediaUrl;
    private String publicationPath;
    private String publicationUrl;
    private String title;
    private String publicationTitle;

    public void setNamespaceId(int namespaceId) {
        this.namespaceId = namespaceId;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMultimediaPath(String multimediaPath) {
        this.multimediaPath = multimediaPath;
    }

    public void setMultimediaUrl(String multimediaUrl) {
        this.multimediaUrl = multimediaUrl;
    }

    public void setPublicationPath(String publicationPath) {
        this.publicationPath = publicationPath;
    }

    public void setPublicationUrl(String publicationUrl) {
        this.publicationUrl = publicationUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPublicationTitle(String publicationTitle) {
        this.publicationTitle = publicationTitle;
    }

    /**
     * The record as it is stored.
     */
    public Properties toProperties() {
        Properties properties = new Properties();
        properties.setProperty("namespaceId", String.valueOf(namespaceId));
        properties.setProperty("publicationId", String.valueOf(publicationId));
        properties.setProperty("itemId", String.valueOf(itemId));
        put(properties, "key", key);
        put(properties, "multimediaPath", multimediaPath);
        put(properties, "multimediaUrl", multimediaUrl);
        put(properties, "publicationPath", publicationPath);
        put(properties, "publicationUrl", publicationUrl);
        put(properties, "title", title);
        put(properties, "publicationTitle", publicationTitle);
        return properties;
    }

    private static void put(Properties properties, String name, String value) {
        if (value != null) {
            properties.setProperty(name, value);
        }
    }
}
