/*
 * Lists the external-resource permissions that the XML factory methods in SecureXmlProcessingUtils
 * accept as varargs. Each constant pairs a ResourceType with a protocol string, and every type
 * gets the same ten entries in the same order: none, file, jar, jar:file, http, https, ftp, ftps,
 * sftp and all. The two static arrays bundle ready-made sets for local and remote sources, and the
 * makeFor methods hand them out.
 */
package com.jaldeza.delivery.security.xml;

/**
 * Defines which external resources, by resource type and protocol, may be accessed during XML processing.
 */
public enum XmlRestriction {
    /**
     * The NONE entries carry an empty protocol string instead of a scheme name, and neither preset
     * array contains them.
     */
    ALLOW_EXTERNAL_DTD_NONE(ResourceType.DTD, ""),
    ALLOW_EXTERNAL_DTD_FILE(ResourceType.DTD, "file"),
    ALLOW_EXTERNAL_DTD_JAR(ResourceType.DTD, "jar"),
    /**
     * jar:file is its own constant, separate from plain jar, so a jar URL nested over a file URL
     * is listed apart from a bare jar entry.
     */
    ALLOW_EXTERNAL_DTD_FILE_IN_JAR(ResourceType.DTD, "jar:file"),
    ALLOW_EXTERNAL_DTD_HTTP(ResourceType.DTD, "http"),
    ALLOW_EXTERNAL_DTD_HTTPS(ResourceType.DTD, "https"),
    ALLOW_EXTERNAL_DTD_FTP(ResourceType.DTD, "ftp"),
    ALLOW_EXTERNAL_DTD_FTPS(ResourceType.DTD, "ftps"),
    ALLOW_EXTERNAL_DTD_SFTP(ResourceType.DTD, "sftp"),
    /**
     * The ALL entries use the word all as their protocol rather than a scheme name, and they are
     * left out of both preset arrays as well.
     */
    ALLOW_EXTERNAL_DTD_ALL(ResourceType.DTD, "all"),
    ALLOW_EXTERNAL_SCHEMA_NONE(ResourceType.SCHEMA, ""),
    ALLOW_EXTERNAL_SCHEMA_FILE(ResourceType.SCHEMA, "file"),
    ALLOW_EXTERNAL_SCHEMA_JAR(ResourceType.SCHEMA, "jar"),
    ALLOW_EXTERNAL_SCHEMA_FILE_IN_JAR(ResourceType.SCHEMA, "jar:file"),
    ALLOW_EXTERNAL_SCHEMA_HTTP(ResourceType.SCHEMA, "http"),
    ALLOW_EXTERNAL_SCHEMA_HTTPS(ResourceType.SCHEMA, "https"),
    ALLOW_EXTERNAL_SCHEMA_FTP(ResourceType.SCHEMA, "ftp"),
    ALLOW_EXTERNAL_SCHEMA_FTPS(ResourceType.SCHEMA, "ftps"),
    ALLOW_EXTERNAL_SCHEMA_SFTP(ResourceType.SCHEMA, "sftp"),
    ALLOW_EXTERNAL_SCHEMA_ALL(ResourceType.SCHEMA, "all"),
    ALLOW_EXTERNAL_STYLESHEET_NONE(ResourceType.STYLESHEET, ""),
    ALLOW_EXTERNAL_STYLESHEET_FILE(ResourceType.STYLESHEET, "file"),
    ALLOW_EXTERNAL_STYLESHEET_JAR(ResourceType.STYLESHEET, "jar"),
    ALLOW_EXTERNAL_STYLESHEET_FILE_IN_JAR(ResourceType.STYLESHEET, "jar:file"),
    ALLOW_EXTERNAL_STYLESHEET_HTTP(ResourceType.STYLESHEET, "http"),
    ALLOW_EXTERNAL_STYLESHEET_HTTPS(ResourceType.STYLESHEET, "https"),
    ALLOW_EXTERNAL_STYLESHEET_FTP(ResourceType.STYLESHEET, "ftp"),
    ALLOW_EXTERNAL_STYLESHEET_FTPS(ResourceType.STYLESHEET, "ftps"),
    ALLOW_EXTERNAL_STYLESHEET_SFTP(ResourceType.STYLESHEET, "sftp"),
    ALLOW_EXTERNAL_STYLESHEET_ALL(ResourceType.STYLESHEET, "all");

    /**
     * Both fields are fixed per constant by the constructor and exposed only through the getters.
     */
    private final ResourceType resourceType;
    private final String protocol;

    XmlRestriction(ResourceType resourceType, String protocol) {
        this.resourceType = resourceType;
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    /**
     * Fifteen entries: the network protocols http, https, ftp, ftps and sftp for each of the three
     * resource types.
     */
    private static final XmlRestriction[] XML_RESTRICTIONS_REMOTE_FILES = {ALLOW_EXTERNAL_DTD_HTTP,
                                                                           ALLOW_EXTERNAL_DTD_HTTPS,
                                                                           ALLOW_EXTERNAL_DTD_FTP,
                                                                           ALLOW_EXTERNAL_DTD_FTPS,
                                                                           ALLOW_EXTERNAL_DTD_SFTP,
                                                                           ALLOW_EXTERNAL_SCHEMA_HTTP,
                                                                           ALLOW_EXTERNAL_SCHEMA_HTTPS,
                                                                           ALLOW_EXTERNAL_SCHEMA_FTP,
                                                                           ALLOW_EXTERNAL_SCHEMA_FTPS,
                                                                           ALLOW_EXTERNAL_SCHEMA_SFTP,
                                                                           ALLOW_EXTERNAL_STYLESHEET_HTTP,
                                                                           ALLOW_EXTERNAL_STYLESHEET_HTTPS,
                                                                           ALLOW_EXTERNAL_STYLESHEET_FTP,
                                                                           ALLOW_EXTERNAL_STYLESHEET_FTPS,
                                                                           ALLOW_EXTERNAL_STYLESHEET_SFTP};
    /**
     * Nine entries: file, jar and jar:file for each of the three resource types; no network
     * protocol appears here.
     */
    private static final XmlRestriction[] XML_RESTRICTIONS_LOCAL_FILES = {ALLOW_EXTERNAL_DTD_FILE,
                                                                          ALLOW_EXTERNAL_DTD_JAR,
                                                                          ALLOW_EXTERNAL_DTD_FILE_IN_JAR,
                                                                          ALLOW_EXTERNAL_SCHEMA_FILE,
                                                                          ALLOW_EXTERNAL_SCHEMA_JAR,
                                                                          ALLOW_EXTERNAL_SCHEMA_FILE_IN_JAR,
                                                                          ALLOW_EXTERNAL_STYLESHEET_FILE,
                                                                          ALLOW_EXTERNAL_STYLESHEET_JAR,
                                                                          ALLOW_EXTERNAL_STYLESHEET_FILE_IN_JAR};

    /**
     * Returns the shared static array itself, not a copy, so every caller gets the same instance
     * and should treat it as read-only. To allow both local and remote sources, a caller has to
     * combine this array with the one from makeForRemoteFiles.
     */
    public static XmlRestriction[] makeForLocalFiles() {
        return XML_RESTRICTIONS_LOCAL_FILES;
    }

    /**
     * Like makeForLocalFiles, hands back the one shared array; passing it straight to a varargs
     * factory method applies all fifteen remote restrictions.
     */
    public static XmlRestriction[] makeForRemoteFiles() {
        return XML_RESTRICTIONS_REMOTE_FILES;
    }
}
