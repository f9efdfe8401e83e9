package com.jaldeza.delivery.security.xml;

/**
 * Specifies the type of an external resource that can be referenced during processing of XML or XSL.
 */
public enum ResourceType {
    /**
     * Each XmlRestriction pairs one of these types with a protocol.
     */
    DTD,

    SCHEMA,

    STYLESHEET
}
