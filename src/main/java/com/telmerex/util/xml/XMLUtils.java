package com.telmerex.util.xml;

import com.jaldeza.delivery.security.xml.SecureXmlProcessingUtils;
import com.jaldeza.delivery.security.xml.XmlRestriction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility class to process and deal with XML data
 */
@SuppressWarnings("unused") public class XMLUtils {
   private static final Logger LOG = LoggerFactory.getLogger(XMLUtils.class);
   private static final int BOM_SIZE = 3;
   private static final String BOM_UTF8 = "\u00ef\u00bb\u00bf";

   private static final String INVALID_CHAR_EXCLUDE_PATTERN = "[^\\w]";
   private static final Pattern ONLY_LETTERS_PATTERN = Pattern.compile("[a-zA-Z]");

   /**
    * Instantiates a new xML utils.
    */
   private XMLUtils() {
   }

   /**
    * Gets the element.
    *
    * @param doc
    *       the document
    * @param tagName
    *       the tag name
    * @param index
    *       the index
    *
    * @return the element
    */
   public static Element getElement(Document doc, String tagName, int index) {
      // Only descendants of the root are searched, never the root itself. An index outside the
      // list gives null.
      NodeList rows = doc.getDocumentElement().getElementsByTagName(tagName);
      return (Element) rows.item(index);
   }

   /**
    * Gets the size.
    *
    * @param doc
    *       the document
    * @param tagName
    *       the tag name
    *
    * @return the size
    */
   public static int getSize(Document doc, String tagName) {
      NodeList rows = doc.getDocumentElement().getElementsByTagName(tagName);
      return rows.getLength();
   }

   /**
    * Gets the value.
    *
    * @param e
    *       the e
    * @param tagName
    *       the tag name
    *
    * @return the value
    */
   public static String getValue(Element e, String tagName) {
      try {
         NodeList elements = e.getElementsByTagName(tagName);
         Node node = elements.item(0);

         if (node != null) {
            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
               // The first child whose trimmed value is not blank wins. Null means no such
               // element, no such text, or a caught error.
               String value = nodes.item(i).getNodeValue();
               if (value == null) {
                  continue;
               }
               String s = value.trim();
               if ((!s.equals("")) && !s.equals("\r")) {
                  return s;
               }
            }
         } else {
            return null;
         }
      } catch (Exception ex) {
         LOG.error("Error", ex);
      }
      return null;
   }

   /**
    * Gets the first element.
    *
    * @param parent
    *       the element
    * @param tagName
    *       the tag name
    *
    * @return the first element
    */
   public static Element getFirstElement(Element parent, String tagName) {
      try {
         NodeList elements = parent.getElementsByTagName(tagName);
         Node node = elements.item(0);
         // item(0) is null when nothing matches, and that gives null here.
         if (!(node instanceof Element)) {
            return null;
         } else {
            return (Element) node;
         }
      } catch (Exception ex) {
         LOG.error("Error", ex);
      }
      return null;
   }

   /**
    * Gets the attribute value.
    *
    * @param parent
    *       the parent
    * @param tagName
    *       the tag name
    * @param attributeName
    *       the attribute name
    *
    * @return the attribute value
    */
   public static String getAttributeValue(Element parent, String tagName, String attributeName) {
      try {
         NodeList elements = parent.getElementsByTagName(tagName);
         Node node = elements.item(0);
         if (!(node instanceof Element)) {
            return null;
         } else {
            // An element without the attribute yields an empty string, not null. Null means no
            // matching element.
            return ((Element) node).getAttribute(attributeName);
         }
      } catch (Exception ex) {
         LOG.error("Error", ex);
      }
      return null;

   }

   /**
    * Gets the attribute value.
    *
    * @param parent
    *       the parent
    * @param tagName
    *       the tag name
    * @param attributeName
    *       the attribute name
    *
    * @return the attribute value
    */
   public static String getAttributeValue(Document parent, String tagName, String attributeName) {
      try {
         NodeList elements = parent.getElementsByTagName(tagName);
         Node node = elements.item(0);
         if (!(node instanceof Element)) {
            return null;
         } else {
            return ((Element) node).getAttribute(attributeName);
         }
      } catch (Exception ex) {
         LOG.error("Error", ex);
      }
      return null;
   }

   /**
    * Prints the node types.
    *
    * @param rows
    *       the rows
    */
   public static void printNodeTypes(NodeList rows) {
      System.out.println("\tenumerating NodeList (of Elements):");
      System.out.println("\tClass\tNT\tNV");
      for (int ri = 0; ri < rows.getLength(); ri++) {
         Node n = rows.item(ri);
         if (n instanceof Element) {
            System.out.print("\tElement");
         } else {
            System.out.print("\tNode");
         }
         System.out.println("\t" + n.getNodeType() + "\t" + n.getNodeValue());
      }
      System.out.println();
   }

   /**
    * Convert document to string.
    *
    * @param document
    *       the document
    *
    * @return the string
    */
   public static String convertDocumentToString(Document document) {

      StringWriter stringWriter = new StringWriter();

      DOMWriter domWriter = new DOMWriter();
      domWriter.setOutput(stringWriter);
      domWriter.write(document);

      return stringWriter.toString();
   }

   /**
    * Method to load an XML content blob and return the non-text child nodes of its root.
    *
    * @param content
    *       the content
    *
    * @return the list
    *
    * @throws ParserConfigurationException
    *       if the document builder could not be created
    * @throws SAXException
    *       if the content could not be parsed
    * @throws IOException
    *       if the content could not be read
    */
   public static List<Object> convertContentToDocument(byte[] content)
         throws ParserConfigurationException, SAXException, IOException {
      final DocumentBuilderFactory factory =
            SecureXmlProcessingUtils.createDocumentBuilderFactory(XmlRestriction.makeForLocalFiles());

      DocumentBuilder documentBuilder = factory.newDocumentBuilder();
      InputSource inputSource = new InputSource(new ByteArrayInputStream(content));
      Document document = documentBuilder.parse(inputSource);
      // Only text children of the root are skipped. Comments, CDATA sections and other node types
      // stay in the list, in document order.
      Node root = document.getDocumentElement();
      NodeList children = root.getChildNodes();
      int size = children.getLength();
      List<Object> childNodes = new ArrayList<>();
      for (int i = 0; i < size; i++) {
         if (children.item(i).getNodeType() != Node.TEXT_NODE) {
            childNodes.add(children.item(i));
         }
      }
      return childNodes;
   }

   /**
    * This method remove the BOM for given content
    *
    * @param content
    *       The content which needs to remove BOM.
    *
    * @return content without BOM characters
    */
   public static String removeBOMForUTF8(String content) {
      // Null is returned unchanged. A leading BOM_UTF8 sequence removes exactly BOM_SIZE (3)
      // characters, and only at the start.
      if ((content != null) && content.startsWith(BOM_UTF8)) {
         content = content.substring(BOM_SIZE);
      }

      return content;
   }

   /**
    * Escape.
    *
    * @param content
    *       the content
    *
    * @return the object
    */
   public static Object escape(Object content) {
      // Null and non-string values are returned as they are, without escaping.
      if (!(content instanceof String)) {
         return content;
      }

      StringBuilder result = new StringBuilder(((String) content).length());
      StringCharacterIterator characterIterator = new StringCharacterIterator((String) content);

      for (char character = characterIterator.current(); character != CharacterIterator.DONE; character =
            characterIterator.next()) {
         // Each of the five markup characters becomes an entity, for example "a<b & 'c'" becomes
         // "a&lt;b &amp; &#039;c&#039;".
         switch (character) {
         case '<':
            result.append("&lt;");
            break;
         case '>':
            result.append("&gt;");
            break;
         case '\"':
            result.append("&quot;");
            break;
         case '\'':
            result.append("&#039;");
            break;
         case '&':
            result.append("&amp;");
            break;
         default:
            result.append(character);
            break;
         }
      }
      return result.toString();
   }

   /**
    * Short method to read a XML source from an InputStream.
    *
    * @param xmlStream
    *       the xml stream
    *
    * @return the document element, or null if the stream could not be processed
    */
   public static Element loadXML(final InputStream xmlStream) {
      try {
         final DocumentBuilderFactory factory =
               SecureXmlProcessingUtils.createDocumentBuilderFactory(XmlRestriction.makeForLocalFiles());
         // Namespace awareness is set on the factory before the builder is created, so the parsed
         // elements carry namespace URIs.
         factory.setNamespaceAware(true);

         final DocumentBuilder documentBuilder = factory.newDocumentBuilder();
         final Document document = documentBuilder.parse(xmlStream);
         return document.getDocumentElement();
      } catch (Exception e) {
         LOG.warn("Error while processing ", e);
         return null;
      }
   }

   /**
    * Remove non-alpha numeric characters and make sure string begins with a letter
    *
    * @param originalString
    *       original alpha-numeric string
    *
    * @return alpha numeric string or empty string if string don't start with a letter
    */
   public static String removeNonAlphaNumericChars(String originalString) {
      if (originalString != null) {
         // "\\w" keeps ASCII letters, digits and underscore, for example "a-b_1!" becomes "ab_1".
         originalString = originalString.replaceAll(INVALID_CHAR_EXCLUDE_PATTERN, "");

         if (originalString.isEmpty()) {
            return originalString;
         }

         // The first remaining character must be an ASCII letter, so "9ab" or "_x" yields "". An
         // input that is empty after stripping is returned empty.
         if (!ONLY_LETTERS_PATTERN.matcher(originalString.substring(0, 1)).matches()) {
            return "";
         }

         return originalString;
      }

      return originalString;
   }
}
