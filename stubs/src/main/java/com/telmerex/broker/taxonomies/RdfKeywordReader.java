/*
 * Stand-in for the RDF parsing of the maker's taxonomy library (not published). Reads a simple
 * RDF/XML file: every element with an rdf:about attribute is one keyword; its child "title" gives
 * the title, a child "parent" with rdf:resource the parent keyword, any other child element a
 * metadata field.
 */
package com.telmerex.broker.taxonomies;

import com.telmerex.taxonomies.Keyword;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class RdfKeywordReader {

    static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    private RdfKeywordReader() {
    }

    static List<Keyword> read(InputStream rdf, Map<String, Map<String, String>> typeMapsByNamespace) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            Document document = factory.newDocumentBuilder().parse(rdf);
            List<Keyword> keywords = new ArrayList<>();
            NodeList elements = document.getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                if (element.hasAttributeNS(RDF, "about")) {
                    keywords.add(toKeyword(element, typeMapsByNamespace));
                }
            }
            return keywords;
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable RDF", e);
        }
    }

    private static Keyword toKeyword(Element element, Map<String, Map<String, String>> typeMapsByNamespace) {
        String title = null;
        String parent = null;
        List<Element> fields = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element field = (Element) child;
                if ("title".equals(field.getLocalName())) {
                    title = field.getTextContent().trim();
                } else if ("parent".equals(field.getLocalName())) {
                    parent = field.getAttributeNS(RDF, "resource");
                } else {
                    fields.add(field);
                }
            }
        }
        Keyword keyword = new Keyword(element.getAttributeNS(RDF, "about"), title, parent);
        for (Element field : fields) {
            Map<String, String> types = typeMapsByNamespace.get(field.getNamespaceURI());
            String type = types == null ? null : types.get(field.getLocalName());
            keyword.getMetadata().put(type == null ? field.getLocalName() : field.getLocalName() + ":" + type,
                    field.getTextContent().trim());
        }
        return keyword;
    }
}
