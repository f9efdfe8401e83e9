package com.jaldeza.delivery.deployer.configuration;

import com.jaldeza.delivery.configuration.XPathConfigurationPath;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The legacy route of the deployer configuration: with no new-style file, the class-path
 * cd_deployer_conf.xml is converted by the shipped stylesheets and the results are written beside it.
 */
public class DeployerConfigurationLoaderTest {

    private Path root;

    @After
    public void removeLegacyFiles() throws Exception {
        System.clearProperty("deployer.config");
        for (String name : new String[]{"cd_deployer_conf.xml", "deployer-conf.xml", "tcdl-conf.xml"}) {
            Files.deleteIfExists(root.resolve(name));
        }
    }

    @Test
    public void legacyConfigurationIsConvertedAndWrittenBesideIt() throws Exception {
        // The test classes folder is the first class-path root; the files are removed after the test.
        root = Paths.get(getClass().getResource("/").toURI());
        Files.write(root.resolve("cd_deployer_conf.xml"), ("<DeployerConfig><Queues><Workers/><Adapter Id=\"FileSystem\"/>"
                + "<Queue Id=\"Legacy\" Adapter=\"FileSystem\" Verbs=\"Deploy\"/></Queues></DeployerConfig>")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty("deployer.config", root.resolve("missing-deployer-conf.xml").toString());

        DeployerConfigurationLoader loader = new DeployerConfigurationLoader();
        loader.configure();

        assertEquals("Legacy", loader.getConfiguration()
                .getConfiguration(new XPathConfigurationPath("Queues/Queue")).getValue("Id").asString());
        assertEquals("Deploy", loader.getLegacyConfiguration().getChild("Queues").getChild("Queue").getAttribute("Verbs"));
        assertTrue(new String(Files.readAllBytes(root.resolve("deployer-conf.xml")), StandardCharsets.UTF_8).contains("Legacy"));
        assertTrue(Files.exists(root.resolve("tcdl-conf.xml")));
    }
}
