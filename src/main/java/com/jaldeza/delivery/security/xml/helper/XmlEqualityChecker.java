/*
 * Compares two XML strings by parsing each with the same builder settings, merging text nodes,
 * stripping whitespace-only text and serializing both the same way; the two resulting strings form
 * the XmlEqualsResult. The factories are static and shared, but each call makes its own
 * DocumentBuilder and Transformer from them. Mismatch logging depends on one static logger field,
 * so the setting applies to every instance.
 */
package com.jaldeza.delivery.security.xml.helper;

import com.jaldeza.delivery.security.xml.SecureXmlProcessingUtils;
import com.jaldeza.delivery.security.xml.XmlEqualsResult;
import com.jaldeza.delivery.security.xml.XmlRestriction;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides {@link #xmlEquals(String, String)} to assert two xml strings for equality.
 * Use {@link #setOutputToLog(boolean)} to toggle internal logger (turned off by default)
 */
public class XmlEqualityChecker {

    /**
     * Static and volatile, so setOutputToLog on any instance turns logging on or off for all
     * instances, and xmlEquals reads the latest value; null means logging is off.
     */
    private static volatile Logger logger = null;
    private static final DocumentBuilderFactory BUILDER_FACTORY = SecureXmlProcessingUtils.createDocumentBuilderFactory(
            XmlRestriction.makeForLocalFiles()
    );
    private static final TransformerFactory TRANSFORMER_FACTORY = SecureXmlProcessingUtils.createTransformerFactory(
            XmlRestriction.makeForLocalFiles()
    );

    static {
        // Coalescing turns CDATA sections into text merged with neighbouring text, and ignoring
        // comments drops comment nodes, so neither makes two equal documents serialize
        // differently.
        BUILDER_FACTORY.setCoalescing(true);
        BUILDER_FACTORY.setIgnoringElementContentWhitespace(true);
        BUILDER_FACTORY.setIgnoringComments(true);
    }

    public XmlEqualsResult xmlEquals(String expectedXml, String actualXml) throws Exception {
        DocumentBuilder builder = BUILDER_FACTORY.newDocumentBuilder();

        Document expected = builder.parse(new ByteArrayInputStream(expectedXml.getBytes(StandardCharsets.UTF_8)));
        // Merges adjacent text nodes so that removeWhitespaceNodes judges whole runs of text
        // rather than fragments.
        expected.normalizeDocument();
        removeWhitespaceNodes(expected);

        Document actual = builder.parse(new ByteArrayInputStream(actualXml.getBytes(StandardCharsets.UTF_8)));
        actual.normalizeDocument();
        removeWhitespaceNodes(actual);

        XmlEqualsResult xmlEqualsResult = new XmlEqualsResult(xmlToString(expected), xmlToString(actual));
        // A warning is written only when the strings differ and logging was switched on.
        if (!xmlEqualsResult.isEquals() && logger != null) {
            logger.warn("XML are not equals: \n'expected: {}'\nbut was\n'actual:  '{}'",
                    xmlEqualsResult.getExpected(),
                    xmlEqualsResult.getActual());
        }
        return xmlEqualsResult;
    }

    String xmlToString(Document doc) throws TransformerException {
        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);

        Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "html");
        transformer.transform(domSource, result);

        return writer.toString();
    }

    private static void removeWhitespaceNodes(Node node) {
        NodeList children = node.getChildNodes();
        // Walks backwards because removeChild shrinks the live NodeList; going forward would skip
        // the sibling after each removal. For children [blank, element, blank], index 2 is
        // removed, index 1 is recursed into, then index 0 is removed.
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) {
                node.removeChild(child);
            } else {
                removeWhitespaceNodes(child);
            }
        }
    }

    /**
     * Turn on/off using logger to write message when xml are not equals
     *
     * @param outputToLog true - will turn on logger, write message on not equals. Default false
     */
    public XmlEqualityChecker setOutputToLog(boolean outputToLog) {
        if (outputToLog) {
            logger = LoggerFactory.getLogger(XmlEqualityChecker.class);
        } else {
            logger = null;
        }
        return this;
    }

}
