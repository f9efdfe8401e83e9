package com.telmerex.util.xml;

import com.telmerex.configuration.VariableResolverUtil;
import com.telmerex.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility method for merging the DOM elements of 2 XMLs and update the original XML based on the merge.
 * <p>
 * This for example can be used to merge a 'configuration' node additionally to an original 'configuration' node.
 * </p>
 */
@SuppressWarnings("unused") public class XMLMergeUtil {

   /**
    * Creation lock.
    */
   private static final Object XML_MERGE_UTIL_LOCK = new Object();

   /**
    * Document builder instance.
    */
   private final DocumentBuilder documentBuilder;

   /**
    * Schema file.
    */
   private final String schemaFile;

   /**
    * Validator for the schema.
    */
   private final Validator validator;


   /**
    * Constructor to create configuration reference and load the given schema file by using given parameters as
    * prerequisites.
    *
    * @param schemaFile
    *       the filename of the schema file located within the classpath
    *
    * @throws IOException
    *       is given schema file could not be found, was empty or could not be opened
    * @throws SAXException
    *       if the schema could not be parsed
    * @throws ParserConfigurationException
    *       if the document builder could not be created
    */
   public XMLMergeUtil(final String schemaFile) throws IOException, SAXException, ParserConfigurationException {
      // Null and empty names both fail here with IOException rather than later inside the class
      // loader lookup.
      if (StringUtils.isEmpty(schemaFile)) {
         throw new IOException("Given schema file was null.");
      }

      // should be secured by default!
      final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      // Secure processing is switched on before the builder is created; builders made earlier
      // would not get it.
      documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      documentBuilder = documentBuilderFactory.newDocumentBuilder();

      this.schemaFile = schemaFile;
      final SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

      // load schema from the classpath
      try (InputStream inputStream =
                 Thread.currentThread().getContextClassLoader().getResourceAsStream(schemaFile)) {
         // getResourceAsStream returns null for a missing resource instead of throwing, so absence
         // is turned into the documented IOException.
         if (inputStream == null) {
            throw new IOException("No schema located at: '" + schemaFile + "'");
         }

         final Source schemaSource = new StreamSource(inputStream);
         final Schema schema = factory.newSchema(schemaSource);
         validator = schema.newValidator();
         // External entities are not resolved while validating, so a validated node cannot pull in
         // outside content.
         validator.setFeature("http://xml.org/sax/features/external-general-entities", false);
         validator.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
   }

   /**
    * Validates the given node against the schema which was given at creation.
    *
    * @param domNode
    *       the node to be validated
    *
    * @throws IOException
    *       if the node could not be read
    * @throws SAXException
    *       if the validation failed
    */
   private void validateConfiguration(final Node domNode) throws IOException, SAXException {
      synchronized (XML_MERGE_UTIL_LOCK) {
         validator.validate(new DOMSource(domNode));
      }
   }

   /**
    * Merges 'original' XML node with a second xml node.
    *
    * @param master
    *       the master XML node which is merged
    * @param merge
    *       the second XML node which gets merged to the master and the result represented by the master
    *
    * @return the updated XML master.
    *
    * @throws SAXException
    *       if the master could not be validated against the XSD schema
    */
   public Node merge(final Node master, final Node merge) throws SAXException {
      if (master == null) {
         throw new NullPointerException("The XML master configuration node is required");
      }
      if (merge == null) {
         throw new NullPointerException("The XML configuration node to be merged is required");
      }

      // because merging is a complex process we have to verify if the master is valid and merging will be valid.
      try {
         // The master must already be valid, because every later step keeps or drops a change by
         // revalidating the whole document.
         validateConfiguration(master);
      } catch (final SAXException | IOException e) {
         throw new SAXException("Original Configuration cannot be validated against given schema: " + schemaFile, e);
      }

      Node importedOriginalRootNode;
      // The lock is static, so merges are serialized across all instances, not just per instance.
      synchronized (XML_MERGE_UTIL_LOCK) {
         final Document document = documentBuilder.newDocument();
         // The master is copied into a fresh document, so the caller's master is never changed;
         // the returned node belongs to this new document.
         importedOriginalRootNode = document.importNode(master, true);
         document.appendChild(importedOriginalRootNode);

         // work on a copy so the given merge node is left untouched
         final Node appendRootNote = merge.cloneNode(true);

         // start toplevel append
         mergeXmlLevel((Element) importedOriginalRootNode, document, appendRootNote);
      }
      // Callers get the merged copy, not the master they passed in.
      return importedOriginalRootNode;
   }

   /**
    * Merges the children of the given node into the original element, recursing into matching sub levels.
    */
   private void mergeXmlLevel(
         final Element originalElementPointer,
         final Document document,
         final Node mergeNode) {
      // Each pass detaches the first child, so the loop drains the merge copy and ends when it is
      // empty. This is why a clone is merged.
      for (; mergeNode.hasChildNodes(); ) {
         final Node mergeNodeChild = mergeNode.getFirstChild();
         mergeNode.removeChild(mergeNodeChild);

         switch (mergeNodeChild.getNodeType()) {
         case Node.ELEMENT_NODE:
            // Matches are descendants at any depth below the pointer, not only direct children.
            // The list is live, so it reflects the append and remove below.
            final NodeList nodeList = originalElementPointer.getElementsByTagName(mergeNodeChild.getNodeName());
            final Node clonedMergeChild = document.importNode(mergeNodeChild, true);
            if (nodeList.getLength() == 0) {
               /*
                * it has no 'target' for this entry, so we can add it. It has to be append if the appended elements'
                * name are the same.
                */
               originalElementPointer.appendChild(clonedMergeChild);

               try {
                  // An element is kept only if the whole document still validates with it
                  // appended; otherwise the merge silently drops it.
                  validateConfiguration(document.getDocumentElement());
               } catch (SAXException | IOException e) {
                  // seems valid entry, but the entire xml seems to be not valid, so remove it
                  originalElementPointer.removeChild(clonedMergeChild);
               }

            } else if (nodeList.getLength() > 0) {
               /*
                * In case there is a possibly match then we have to verify if it could be a 2nd one in case of
                * specified(!) xml schema rules.
                */
               originalElementPointer.appendChild(clonedMergeChild);

               try {
                  // If the schema allows a second element of this name, the append is kept.
                  // Otherwise the merge falls back to updating existing matches in place.
                  validateConfiguration(document.getDocumentElement());
               } catch (SAXException | IOException e) {
                  // remove it from the configuration, because it was not valid
                  originalElementPointer.removeChild(clonedMergeChild);

                  // it could be none or only one entry, so select the last one
                  final Element lastItem = (Element) nodeList.item(nodeList.getLength() - 1);

                  // possible a key=value server=production combination
                  final NamedNodeMap attributes = mergeNodeChild.getAttributes();
                  for (int i = 0; i < attributes.getLength(); i++) {
                     final Node attribute = attributes.item(i);
                     // Variables are resolved on the merge node's own attribute before it is
                     // copied, so the copy carries the resolved value.
                     attribute.setNodeValue(VariableResolverUtil.resolveValue(attribute.getNodeValue()));
                     final Attr attributeClone = (Attr) document.importNode(attribute, false);
                     // setAttributeNode replaces any attribute of the same name, so merge values
                     // override the last match's values.
                     lastItem.setAttributeNode(attributeClone);
                  }

                  // process sub level
                  for (final Node c : XmlUtil.asList(nodeList)) {
                     mergeXmlLevel((Element) c, document, mergeNodeChild.cloneNode(true));
                  }

               }
            }
            break;
         case Node.TEXT_NODE:

            // Whitespace-only text, such as indentation, is ignored. Setting text content replaces
            // all existing children of the original element.
            if (StringUtils.isNotEmpty(StringUtils.trimIfNotNull(mergeNodeChild.getTextContent()))) {
               // only if the text contains some characters then this is a really text or tab content
               originalElementPointer.setTextContent(mergeNodeChild.getTextContent());
            }

            break;
         default:
            // nothing for other node types
            break;
         }
      }
   }

}
