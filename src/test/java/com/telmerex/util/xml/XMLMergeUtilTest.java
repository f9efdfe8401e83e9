/*
 * Checks that XMLMergeUtil, given a schema, appends the merge document's elements to the master's
 * content in a new result, dropping those the schema does not allow.
 */
package com.telmerex.util.xml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;

public class XMLMergeUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appendsWhatTheSchemaAllowsAndDropsTheRest() throws Exception {
        Node master = parse("master.xml", "<Config><Server Id='a'/></Config>");
        Node merge = parse("merge.xml", "<Config><Server Id='b'/><Queue Id='q'/></Config>");

        Element merged = (Element) new XMLMergeUtil("container/conf.xsd").merge(master, merge);

        // The master's Server a and the merge's Server b, in that order.
        assertEquals(2, merged.getElementsByTagName("Server").getLength());
        assertEquals("b", ((Element) merged.getElementsByTagName("Server").item(1)).getAttribute("Id"));
        // The Queue from the merge file does not reach the result.
        assertEquals(0, merged.getElementsByTagName("Queue").getLength());
        // The master keeps its single Server, so merge builds its result without changing the
        // master node.
        assertEquals(1, ((Element) master).getElementsByTagName("Server").getLength());
    }

    private Node parse(String name, String xml) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // Parsed from a real file, and its root element returned rather than the document.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }
}
