package com.telmerex.util.xml;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the field types of a schema flattened by {@code xslt/FlattenCustomMetaMultipleValues.xslt}:
 * every {@code <Field name=".." type=".."/>} element gives one entry, field name to type.
 */
public class SAXSchemaReader extends DefaultHandler {

    private static final String FIELD = "Field";

    private final Map<String, String> types = new HashMap<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        if (FIELD.equals(name) && attributes.getValue("name") != null) {
            types.put(attributes.getValue("name"), attributes.getValue("type"));
        }
    }

    public Map<String, String> getTypes() {
        return types;
    }
}
