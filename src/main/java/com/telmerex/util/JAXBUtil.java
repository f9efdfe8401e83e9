/*
 * Static JAXB helpers that share one JAXBContext per bound class in a concurrent map, built on
 * first use by getContext. Marshalling looks up the context by the object's runtime class and
 * creates a new Marshaller with formatted output on each call. Unmarshalling creates a new
 * Unmarshaller and turns a JAXBException into a logged warning and a null result.
 */
package com.telmerex.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JAXB helpers: one cached context per bound class.
 */
public final class JAXBUtil {

    private static final Logger LOG = LoggerFactory.getLogger(JAXBUtil.class);

    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    private JAXBUtil() {
    }

    public static JAXBContext getContext(Class<?> type) throws JAXBException {
        // Lookup and put are separate steps: two threads that miss together may each build a
        // context, and the later put replaces the earlier one.
        JAXBContext context = CONTEXTS.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            CONTEXTS.put(type, context);
        }
        return context;
    }

    public static void marshalToFile(Object object, File file) throws JAXBException {
        createMarshaller(object.getClass()).marshal(object, file);
    }

    public static String marshalToString(Object object) throws JAXBException {
        StringWriter writer = new StringWriter();
        createMarshaller(object.getClass()).marshal(object, writer);
        return writer.toString();
    }

    /**
     * @return the object read from the XML text, or null when the text can't be read as the given type
     */
    public static Object unmarshalFromString(Class<?> type, String xml) {
        try {
            // Only JAXBException is caught; a null xml fails in the StringReader constructor
            // before reaching the catch.
            return getContext(type).createUnmarshaller().unmarshal(new StringReader(xml));
        } catch (JAXBException e) {
            LOG.warn("Could not read {} from XML: {}", type.getSimpleName(), e.getMessage());
            return null;
        }
    }

    private static Marshaller createMarshaller(Class<?> type) throws JAXBException {
        // Only the context is cached, so each marshal call gets a marshaller of its own.
        Marshaller marshaller = getContext(type).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        return marshaller;
    }
}
