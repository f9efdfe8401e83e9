/*
 * Serialises a DOM Document as XML to the Writer last given to setOutput, using a transformer from
 * SecureXmlProcessingUtils. A TransformerException is rethrown unchecked as IllegalStateException,
 * so callers of write need no checked-exception handling.
 */
package com.telmerex.util.xml;

import com.jaldeza.delivery.security.xml.SecureXmlProcessingUtils;

import java.io.Writer;

import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a DOM document as XML text to a writer.
 */
public class DOMWriter {

   private Writer output;

   public void setOutput(final Writer output) {
      this.output = output;
   }

   public void write(final Document document) {
      try {
         SecureXmlProcessingUtils.createTransformer().transform(new DOMSource(document), new StreamResult(output));
      } catch (TransformerException e) {
         throw new IllegalStateException("Could not write the XML document", e);
      }
   }
}
