/*
 * JUnit tests of XMLConfigurationReaderImpl and XSLTProcessor. They cover reading
 * container/conf.xml checked against conf.xsd, navigating it by element names and XPath-style
 * paths, the exception for a path step with no match, and the exception for XML the schema
 * refuses. A final test runs an XSLT transform over namespaced input with a parameter passed in.
 */
package com.jaldeza.delivery.configuration;

import com.jaldeza.delivery.configuration.xml.XMLConfigurationReaderImpl;

import java.io.StringReader;
import java.util.Collections;
import java.util.Optional;

import org.junit.Test;
import org.xml.sax.InputSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class XMLConfigurationTest {

    private final XMLConfigurationReaderImpl reader = new XMLConfigurationReaderImpl();

    @Test
    public void readsValidatedFileWithVariablesAndPaths() throws Exception {
        Configuration config = reader.readConfiguration("container/conf.xml", "container/conf.xsd");

        assertEquals("Config", config.getName());
        // Two Server children are expected, so a bare name returns a list, and the single-result
        // lookups below pick one by its Id predicate.
        assertEquals(2, config.getConfigurations(new XPathConfigurationPath("Server")).size());
        // The test expects a path with a leading slash and one without to resolve the same way,
        // relative to the root Config.
        Configuration first = config.getConfiguration(new XPathConfigurationPath("/Server[@Id='a']"));
        assertEquals("localhost", first.getValue("Host").asString());
        assertEquals(Long.valueOf(9090), config.getConfiguration(new XPathConfigurationPath("Server[@Id='b']"))
                .getValue("Port").asLong());
        assertEquals(Boolean.FALSE, config.getConfiguration("Cache").getValue("Enabled").asBoolean());
        // A name with no element gives null from getConfiguration(String), while a path step with
        // no match throws, as missingPathStepThrows expects.
        assertNull(config.getConfiguration("Storage"));
    }

    @Test(expected = ConfigurationException.class)
    public void missingPathStepThrows() throws Exception {
        reader.readConfiguration("container/conf.xml").getConfiguration(new XPathConfigurationPath("Server[@Id='c']"));
    }

    @Test(expected = ConfigurationException.class)
    public void schemaRefusesInvalidConfiguration() throws Exception {
        // The Queue child does not fit conf.xsd, and the test expects the reader to raise
        // ConfigurationException for it.
        reader.readConfiguration(new InputSource(new StringReader("<Config><Queue/></Config>")), "container/conf.xsd");
    }

    @Test
    public void transformsNamespacedXmlWithParameters() {
        String xml = "<c:Config xmlns:c='urn:c'><c:Server Id='a'/></c:Config>";
        String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:c='urn:c' exclude-result-prefixes='c'>"
                + "<xsl:output omit-xml-declaration='yes'/><xsl:param name='host'/>"
                + "<xsl:template match='/c:Config'><Config><xsl:for-each select='c:Server'>"
                + "<Server Id='{@Id}' Host='{$host}'/></xsl:for-each></Config></xsl:template></xsl:stylesheet>";

        // The host parameter is passed in as h1 and substituted through {$host};
        // exclude-result-prefixes and omit-xml-declaration keep the output to the bare elements
        // compared below.
        String result = XSLTProcessor.processXML(xml, xsl, Optional.of(Collections.singletonMap("host", "h1")));

        assertEquals("<Config><Server Id=\"a\" Host=\"h1\"/></Config>", result);
    }
}
