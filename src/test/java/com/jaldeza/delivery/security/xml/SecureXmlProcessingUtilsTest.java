/*
 * Checks that the DOM builder factory and the transformer from SecureXmlProcessingUtils, both made
 * with the local-files restriction, don't copy an external entity's file content into their
 * output. Each test accepts either outcome: a refusal, where the exception message is checked
 * instead, or parsing without expansion. The test fails only if the file's text appears.
 */
package com.jaldeza.delivery.security.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import static org.junit.Assert.assertFalse;

public class SecureXmlProcessingUtilsTest {

    /**
     * Gives each test a fresh folder that is deleted afterwards, so newFile("secret.txt") never
     * meets an existing file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void documentBuilderDoesNotExpandExternalEntity() throws Exception {
        String xml = documentWithExternalEntity();

        String text;
        try {
            Document document = SecureXmlProcessingUtils.createDocumentBuilderFactory(XmlRestriction.makeForLocalFiles())
                    .newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            text = document.getDocumentElement().getTextContent();
        } catch (Exception refused) {
            text = refused.getMessage();
        }

        assertFalse(text, text.contains("top-secret"));
    }

    @Test
    public void transformerDoesNotExpandExternalEntity() throws Exception {
        String xml = documentWithExternalEntity();

        StringWriter text = new StringWriter();
        try {
            SecureXmlProcessingUtils.createTransformer(XmlRestriction.makeForLocalFiles())
                    .transform(new StreamSource(new StringReader(xml)), new StreamResult(text));
        } catch (TransformerException refused) {
            // As with the builder, a refused transform passes unless its message contains the
            // file's text.
            text.write(refused.getMessage());
        }

        assertFalse(text.toString(), text.toString().contains("top-secret"));
    }

    /**
     * A document whose entity names a local file holding "top-secret".
     */
    private String documentWithExternalEntity() throws Exception {
        File secret = folder.newFile("secret.txt");
        Files.write(secret.toPath(), "top-secret".getBytes(StandardCharsets.UTF_8));
        // The entity's SYSTEM id is the file's URI, and &e; is the root's only content. A parser
        // that expands it would make the root text exactly the file's content.
        return "<?xml version='1.0'?><!DOCTYPE r [<!ENTITY e SYSTEM '" + secret.toURI() + "'>]><r>&e;</r>";
    }
}
