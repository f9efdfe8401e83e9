package com.jaldeza.delivery.security.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import static org.junit.Assert.assertFalse;

public class SecureXmlProcessingUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void documentBuilderDoesNotExpandExternalEntity() throws Exception {
        File secret = folder.newFile("secret.txt");
        Files.write(secret.toPath(), "top-secret".getBytes(StandardCharsets.UTF_8));
        String xml = "<?xml version='1.0'?><!DOCTYPE r [<!ENTITY e SYSTEM '" + secret.toURI() + "'>]><r>&e;</r>";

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
}
