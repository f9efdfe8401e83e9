/*
 * Tests the legacy HTTP upload routes and the legacy file-drop transport of the deployer inside a
 * full Spring Boot container on a random port. Before the context starts, a static field
 * initializer lays out a temporary data folder with a deployer configuration, a content folder and
 * a package zip, and points system properties at them. Before each test a new controller is
 * autowired from the running context and gets its storage by reflection; MockMvc then drives that
 * controller standalone. One test instead calls the real server through TestRestTemplate. All
 * tests share the same file-system queue folder, binary storage and HSQLDB state store, and
 * DirtiesContext throws the context away after the class.
 */
package com.jaldeza.delivery.deployer.legacy.endpoint.controller;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StateStore;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.queue.DeployerQueue;
import com.jaldeza.delivery.deployer.api.queue.QueueProvider;
import com.jaldeza.delivery.service.ServiceContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.metrics.buffer.CounterBuffers;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.accept.ContentNegotiationManager;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The deployer as ServiceContainer joins it, with LegacyTransport on. The licence stand-in refuses, so the HTTP
 * routes are driven on a controller with its fields injected and its storage set, as init would after the check.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ServiceContainer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "deployer.endpoint.routing.path=httpupload")
@DirtiesContext
public class DeployerLegacyEndpointControllerTest {
    /**
     * A static initializer runs when the class loads, before SpringRunner builds the context, so
     * deployer.config and deployer.content.location are already set when the container reads them.
     */
    private static final Path DATA = createDataFolder();
    /**
     * The state routes also take this id in file names as tcm_0-5-66560.state.xml, with the colon
     * written as an underscore.
     */
    private static final String TX = "tcm:0-5-66560";

    @Autowired
    private ConfigurableApplicationContext context;
    @Autowired
    private StorageSelector storageSelector;
    @Autowired
    private QueueProvider<DeployerQueue> queueProvider;
    @Autowired
    private StateStore stateStore;
    /**
     * Holds the actuator counters; commandsCounted reads the one the endpoint raises for each
     * enqueued command.
     */
    @Autowired
    private CounterBuffers counters;
    @Autowired
    private TestRestTemplate restTemplate;

    /**
     * Replaced before every test, so state set on one controller never reaches another test.
     */
    private DeployerLegacyEndpointController controller;
    /**
     * Built around the controller by hand in createController, so requests skip the container's
     * own, refusing, controller.
     */
    private MockMvc mvc;

    /**
     * The content folder holds a package zip and a non-zip file, so the content-location import
     * can be checked on both. The data folder itself serves as the file-system binary storage. A
     * failure here is wrapped unchecked because a static field initializer cannot throw
     * IOException; it would surface as a class initialization error.
     */
    private static Path createDataFolder() {
        try {
            Path data = Files.createTempDirectory("legacy-endpoint");
            Files.createDirectories(data.resolve("content"));
            Files.write(data.resolve("content/tcm_0-5-88.Deploy.zip"), zip());
            Files.write(data.resolve("content/notes.txt"), "not a package".getBytes(StandardCharsets.UTF_8));
            // LegacyTransport is switched on. Deploy goes to the default queue and Undeploy to a
            // second queue; both write below data/queue, one folder per queue id. State lives in
            // an HSQLDB database whose tables are generated. Pipelines is empty, so nothing runs
            // the queued commands and their JSON files stay in place for the tests to find.
            String config = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<DeployerConfig LegacyTransport=\"true\">\n"
                    + "<BinaryStorage Id=\"DefaultFile\" Adapter=\"FileSystem\"><Property Name=\"Path\" Value=\"" + data + "\"/></BinaryStorage>\n"
                    + "<Queues><Workers/><Adapter Id=\"FileSystem\"/>\n"
                    + "<Queue Id=\"DefaultQueue\" Adapter=\"FileSystem\" Verbs=\"Deploy\" Default=\"true\"><Property Name=\"Destination\" Value=\"" + data.resolve("queue") + "\"/></Queue>\n"
                    + "<Queue Id=\"UndeployQueue\" Adapter=\"FileSystem\" Verbs=\"Undeploy\"><Property Name=\"Destination\" Value=\"" + data.resolve("queue") + "\"/></Queue>\n"
                    + "</Queues>\n"
                    + "<State><Storage Adapter=\"hsqldb\" driver=\"org.hsqldb.jdbc.JDBCDriver\" generateDDL=\"true\"><Property Name=\"host\" Value=\"localhost\"/>"
                    + "<Property Name=\"port\" Value=\"9001\"/><Property Name=\"database\" Value=\"legacyendpoint\"/><Property Name=\"user\" Value=\"sa\"/>"
                    + "<Property Name=\"password\" Value=\"sa\"/></Storage></State>\n"
                    + "<Pipelines/>\n"
                    + "</DeployerConfig>\n";
            Files.write(data.resolve("deployer-conf.xml"), config.getBytes(StandardCharsets.UTF_8));
            System.setProperty("deployer.config", data.resolve("deployer-conf.xml").toString());
            System.setProperty("deployer.content.location", data.resolve("content").toString());
            return data;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the smallest package the routes accept: one transaction.xml entry. The
     * ZipOutputStream is closed before toByteArray, which writes the zip's central directory;
     * without that the bytes would not be a readable archive.
     */
    private static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("transaction.xml"));
            zip.write("<transaction/>".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * Runs once after the whole class, since the properties must stay set for as long as the
     * shared context lives.
     */
    @AfterClass
    public static void clearProperties() {
        System.clearProperty("deployer.config");
        System.clearProperty("deployer.content.location");
    }

    @Before
    public void createController() {
        controller = new DeployerLegacyEndpointController();
        // autowireBean fills the controller's @Autowired fields from the running context.
        context.getAutowireCapableBeanFactory().autowireBean(controller);
        // The storage field is set by hand because the controller's own startup, which would set
        // it, is never run on this instance.
        ReflectionTestUtils.setField(controller, "storage", storageSelector.getBinaryStorage());
        // standaloneSetup registers only this controller. The container's
        // ContentNegotiationManager is passed in so response types are chosen as the running
        // server would choose them.
        mvc = MockMvcBuilders.standaloneSetup(controller)
                .setContentNegotiationManager(context.getBean(ContentNegotiationManager.class)).build();
    }

    /**
     * Goes to the embedded server rather than MockMvc. Both the status route and an upload answer
     * 500 even with HTML and plain-text accept headers, so no route of the container's controller
     * opens.
     */
    @Test
    public void licenceRefusalKeepsEveryRouteShut() {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.TEXT_HTML, MediaType.TEXT_PLAIN));
        assertEquals(500, restTemplate.exchange("/httpupload/isAlive", HttpMethod.GET, new HttpEntity<>(headers), String.class)
                .getStatusCodeValue());
        assertEquals(500, restTemplate.exchange("/httpupload", HttpMethod.POST, new HttpEntity<>(headers), String.class)
                .getStatusCodeValue());
    }

    @Test
    public void uploadStoresCountsAndEnqueuesPackages() throws Exception {
        // The baseline is read before the upload. commandsCounted treats a counter that does not
        // exist yet as 0, so the check holds whether or not an earlier test counted commands.
        long counted = commandsCounted();
        // Sends two parts both named file, one zip and one text file. Only the zip is stored,
        // counted and enqueued, yet the response is still 200 with the servlet banner.
        mvc.perform(fileUpload("/httpupload")
                        .file(new MockMultipartFile("file", "tcm_0-5-66560.Deploy.zip", "application/zip", zip()))
                        .file(new MockMultipartFile("file", "readme.txt", "text/plain", "text".getBytes(StandardCharsets.UTF_8))))
                .andExpect(status().isOk())
                .andExpect(content().string("Telmerex HTTP Upload Servlet"));

        BinaryStorage storage = storageSelector.getBinaryStorage();
        assertTrue(storage.get("tcm_0-5-66560.Deploy.zip").isPresent());
        assertFalse(storage.get("readme.txt").isPresent());
        assertEquals(counted + 1, commandsCounted());
        // The file-system queue writes each command as <destination>/<queue id>/<package base
        // name>.json, which is how the test finds it.
        assertTrue(Files.exists(DATA.resolve("queue/DefaultQueue/tcm_0-5-66560.Deploy.json")));
        // list/zip answers one name: line per stored zip.
        mvc.perform(get("/httpupload/list/zip")).andExpect(content().string(containsString("tcm_0-5-66560.Deploy.zip:")));

        // With the Undeploy queue stopped, an upload named *.Undeploy.zip answers 503. This shows
        // the target queue is chosen by the verb in the file name, while the default queue stays
        // running.
        queueProvider.getForVerb("Undeploy").get().stop();
        mvc.perform(fileUpload("/httpupload")
                        .file(new MockMultipartFile("file", "tcm_0-5-66561.Undeploy.zip", "application/zip", zip())))
                .andExpect(status().isServiceUnavailable());
    }

    @Test
    public void stateRoutesAnswerFromTheStateStore() throws Exception {
        // The execution is in progress and one pipeline has failed with a message. The summary
        // therefore shows a started PrepareStep and the failure text for the processing phase.
        stateStore.setExecutionState(TX, Status.IN_PROGRESS, null);
        stateStore.setPipelineState(TX, "Telmerex-Bootstrap", Status.FAILED, "bad package");
        String prepareStep = "<PrepareStep id=\"PrepareStep\" started=\"true\"";

        mvc.perform(get("/httpupload/content/" + TX))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("transactionId=\"" + TX + "\"")))
                .andExpect(content().string(containsString(prepareStep)))
                .andExpect(content().string(containsString("Phase: Deployment Processing Phase failed. bad package")));
        // Reaches the same summary by file name; tcm_0-5-66560.state.xml maps back to execution
        // tcm:0-5-66560.
        mvc.perform(get("/httpupload").param("fileName", "tcm_0-5-66560.state.xml"))
                .andExpect(status().isOk()).andExpect(content().string(containsString(prepareStep)));
        // The batch route takes a comma-separated list. The unknown tcm_0-5-1 is in the list, yet
        // the known execution is still reported with its notification.
        mvc.perform(get("/httpupload/batch/tcm_0-5-66560.state.xml,tcm_0-5-1.state.xml"))
                .andExpect(content().string(containsString("<deployerSummaryBatch>")))
                .andExpect(content().string(containsString("transactionId=\"" + TX + "\"")))
                .andExpect(content().string(containsString("bad package</Notification>")));
        // meta.xml is answered on the content route as a fixed element reporting a window size of
        // 0, not looked up as an execution.
        mvc.perform(get("/httpupload/content/meta.xml"))
                .andExpect(content().string(containsString("<deployer-meta><windowsize>0</windowsize></deployer-meta>")));
        mvc.perform(get("/httpupload/isAlive")).andExpect(content().string("SDL Telmerex HTTP Upload and Responder Servlet"));

        // A transactionid parameter deletes the execution state. Afterwards the content route
        // answers 204 because nothing is left to report.
        mvc.perform(get("/httpupload").param("transactionid", TX)).andExpect(status().isOk());
        assertFalse(stateStore.findExecutionState(TX).isPresent());
        mvc.perform(get("/httpupload/content/" + TX)).andExpect(status().isNoContent());

        // The state was deleted just above, so it is stored again before the remove route is
        // checked.
        stateStore.setExecutionState(TX, Status.SUCCESS, null);
        mvc.perform(get("/httpupload/remove/tcm_0-5-66560.state.xml")).andExpect(status().isOk());
        assertFalse(stateStore.findExecutionState(TX).isPresent());
    }

    /**
     * The legacy transport watches the data folder itself. A zip whose .lock file exists is left
     * in place, while an unlocked zip is moved into storage and enqueued. The loop polls for up to
     * 100 × 100 ms for the queued command.
     */
    @Test
    public void legacyTransportMovesDroppedPackagesIntoStorageAndQueue() throws Exception {
        // The lock file is created before the zip is written, so the watcher never sees tcm_0-5-78
        // without its lock.
        Files.createFile(DATA.resolve("tcm_0-5-78.Deploy.zip.lock"));
        Files.write(DATA.resolve("tcm_0-5-78.Deploy.zip"), zip());
        Files.write(DATA.resolve("tcm_0-5-77.Deploy.zip"), zip());

        Path queued = DATA.resolve("queue/DefaultQueue/tcm_0-5-77.Deploy.json");
        for (int i = 0; i < 100 && !Files.exists(queued); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(queued));
        assertTrue(storageSelector.getBinaryStorage().get("tcm_0-5-77.Deploy.zip").isPresent());
        assertFalse(Files.exists(DATA.resolve("tcm_0-5-77.Deploy.zip")));
        assertTrue(Files.exists(DATA.resolve("tcm_0-5-78.Deploy.zip")));
    }

    @Test
    public void contentLocationIsImportedWhenTheControllerStarts() {
        // processContentFromLocation is private, so reflection calls it with the controller's own
        // deployerContentLocation field. That field must point at the content folder for the zip
        // there to be found.
        ReflectionTestUtils.invokeMethod(controller, "processContentFromLocation",
                ReflectionTestUtils.getField(controller, "deployerContentLocation"));

        assertTrue(storageSelector.getBinaryStorage().get("tcm_0-5-88.Deploy.zip").isPresent());
        assertTrue(Files.exists(DATA.resolve("queue/DefaultQueue/tcm_0-5-88.Deploy.json")));
        // notes.txt lies in the same folder but is not imported, because only package zips are
        // taken.
        assertFalse(storageSelector.getBinaryStorage().get("notes.txt").isPresent());
    }

    /**
     * find returns null until the counter has first been raised, which is why a missing counter
     * counts as 0.
     */
    private long commandsCounted() {
        return counters.find("counter.deployer.endpoint.commands") == null ? 0
                : counters.find("counter.deployer.endpoint.commands").getValue();
    }
}
