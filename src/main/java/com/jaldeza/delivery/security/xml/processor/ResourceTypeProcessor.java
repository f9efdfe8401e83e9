package com.jaldeza.delivery.security.xml.processor;

import com.jaldeza.delivery.security.xml.ResourceType;
import com.jaldeza.delivery.security.xml.XmlRestriction;
import com.telmerex.util.log.LimitedFrequency;

import java.util.Arrays;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is helper class and general purpose is to use flag from {@link XmlRestriction} for resource type independent processing
 */
class ResourceTypeProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceTypeProcessor.class);

    /**
     * Shared by all subclasses, so warnings from every processor are throttled together through
     * logMessage.
     */
    private static LimitedFrequency forLogger = LimitedFrequency.createOncePerMinute();

    static {
        //Force the JDK built-in XSLTC transformer factory
        System.setProperty(
                "javax.xml.transform.TransformerFactory",
                "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl"
        );
    }

    /**
     * @param resourceType corresponding resource type for flag (like DTD, SCHEMA, STYLESHEET)
     * @return all flags for {@param resourceType} grouped by comma symbol but flag will be the "allow all" flag of
     * {@param resourceType} if {@param restrictions} does not contain correct restriction object for {@param resourceType}
     */
    String getForResourceType(ResourceType resourceType, XmlRestriction... restrictions) {
        // Every restriction of the requested type adds its protocol. For example, two DTD
        // restrictions with protocols "file" and "http" give "file,http". Duplicates are kept.
        StringJoiner joiner = new StringJoiner(",");
        if (restrictions != null) {
            // A null element in restrictions throws NullPointerException in the filter.
            Arrays.stream(restrictions)
                    .filter(restriction -> restriction.getResourceType().equals(resourceType))
                    .forEach(restriction -> joiner.add(restriction.getProtocol()));
        }
        // Empty when restrictions is null or nothing matches. The type's allow-all value is then
        // returned.
        if (joiner.length() > 0) {
            return joiner.toString();
        }

        switch (resourceType) {
            case DTD:
                return XmlRestriction.ALLOW_EXTERNAL_DTD_ALL.getProtocol();
            case SCHEMA:
                return XmlRestriction.ALLOW_EXTERNAL_SCHEMA_ALL.getProtocol();
            case STYLESHEET:
                return XmlRestriction.ALLOW_EXTERNAL_STYLESHEET_ALL.getProtocol();
            default:
                throw new IllegalArgumentException("Unknown resource type: " + resourceType);
        }
    }

    /**
     * message is an SLF4J pattern, and property fills its {} placeholder.
     */
    void logMessage(String property, String message) {
        if (forLogger.isTimePassed()) {
            LOG.warn(message, property);
        }
    }

}
