/*
 * Runs sample transport packages end to end through the deployer running inside the Spring Boot
 * service container, then checks the recorded execution state and where the package files end up.
 * Each test zips a package folder into the binary storage folder, queues a command for it, and
 * polls the state store until a predicate on the execution state holds. The polling, step-data
 * lookups and pipeline checks are shared helpers. The queue handler is started before every test.
 * The fourth test holds the blue/green reindexing lock through the same data source to show that
 * unzipping waits for it.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StateStore;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;
import com.jaldeza.delivery.deployer.api.queue.DeployerQueue;
import com.jaldeza.delivery.deployer.api.queue.QueueHandler;
import com.jaldeza.delivery.deployer.api.queue.QueueProvider;
import com.jaldeza.delivery.deployer.api.queue.QueueUtil;
import com.jaldeza.delivery.deployer.impl.model.JSONCommand;
import com.jaldeza.delivery.service.ServiceContainer;
import com.telmerex.data.json.ContentDataCompPresentation;
import com.telmerex.data.json.ContentDataPage;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.integration.jdbc.lock.DefaultLockRepository;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.FileSystemUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Sample transport packages (src/test/resources/transport) sent as the upload endpoint queues them,
 * through the pipelines of transport/deployer-conf.xml in the service container, with the queue
 * handler started as the licence verifier would start it.
 */
@RunWith(SpringRunner.class)
@DirtiesContext
@SpringBootTest(classes = ServiceContainer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "taxonomy.bluegreen.execution.checkintervalseconds=1")
public class TransportPackageStepsTest {

    /**
     * Deleted in the class setup, so zips and Success or Failed folders left by an earlier run
     * cannot satisfy the file assertions.
     */
    private static final Path DATA_FOLDER = Paths.get("target/transport-it");

    /**
     * Where the file-system binary storage keeps packages: the Binaries folder of the data folder.
     */
    private static final Path DATA = DATA_FOLDER.resolve("Binaries");

    @Autowired
    private QueueHandler queueHandler;

    @Autowired
    private QueueProvider<DeployerQueue> queueProvider;

    @Autowired
    private StateStore stateStore;

    @Autowired
    private DataSource dataSource;

    @BeforeClass
    public static void useTestConfiguration() {
        FileSystemUtils.deleteRecursively(DATA_FOLDER.toFile());
        // Set in a static setup method so the property is in place before the Spring context is
        // built for the first test instance.
        System.setProperty("deployer.config", "src/test/resources/transport/deployer-conf.xml");
    }

    @AfterClass
    public static void dropTestConfiguration() {
        // Cleared so other test classes in the same JVM do not run with this deployer
        // configuration.
        System.clearProperty("deployer.config");
    }

    @Before
    public void startQueueHandler() {
        queueHandler.start();
    }

    @Test
    public void deploysPackageThroughUnzipContentDataAndCleanup() throws Exception {
        // Ends on either terminal status, so a failed run is reported by the assertion below with
        // its message instead of as a polling timeout.
        ExecutionState state = send("tcm_5-123.Deploy", s -> s.getStatus() == Status.SUCCESS || s.getStatus() == Status.FAILED);

        // The execution's message is the assertion text, so a failure shows why the deployer
        // failed.
        assertEquals(state.getMessage().orElse(""), Status.SUCCESS, state.getStatus());
        // Checked with containsAll, so other pipelines may also appear.
        assertTrue(pipelines(state).containsAll(set("Telmerex-Bootstrap", "Telmerex-Process-Deploy", "Telmerex-Cleanup")));
        // Every step of every recorded pipeline must have succeeded, using the step id as the
        // failure text.
        state.getPipelineStates().forEach(p -> p.getStepStates().forEach(s -> assertEquals(s.getStepId(), Status.SUCCESS, s.getStatus())));

        Map<String, Object> unzip = stepData(state, "TelmerexUnzipStep");
        assertEquals("Deploy", unzip.get("Action"));
        // Verbs is one semicolon-joined string, split and compared as a set so the order of the
        // verbs does not matter.
        assertEquals(set("Commit", "PreCommit", "Process"), set(((String) unzip.get("Verbs")).split(";")));

        Map<String, Object> contentData = stepData(state, "TelmerexContentDataStep");
        // Keys carry the item number as a suffix, and these casts work because stepData
        // deserializes blob values back into objects.
        ContentDataPage page = (ContentDataPage) contentData.get("PageContentData_10");
        ContentDataPage component = (ContentDataPage) contentData.get("ComponentData_20");
        ContentDataCompPresentation presentation = (ContentDataCompPresentation) contentData.get("ComponentPresentationData_20");
        assertEquals("tcm:5-20", page.getContent().get("components").get(0).get("id").asText());
        assertTrue(page.getRelatedSchema().contains("\"title\": \"Page metadata\""));
        assertFalse(page.isIndexable());
        assertTrue(component.getRelatedSchema().contains("\"title\": \"Article\""));
        assertTrue(component.isIndexable());
        assertEquals("tcm:5-40-32", presentation.getTemplate().get("id").asText());

        // After cleanup the zip is found under Success and no longer in the base folder.
        assertTrue(Files.exists(DATA.resolve("Success/tcm_5-123.Deploy.zip")));
        assertFalse(Files.exists(DATA.resolve("tcm_5-123.Deploy.zip")));
    }

    @Test
    public void waitPackageStopsInTheWaitStepUntilItsCommitPackage() throws Exception {
        // Waits for a successful Cleanup pipeline rather than for a terminal status of the whole
        // execution.
        ExecutionState state = send("tcm_5-124.Deploy", s -> hasPipeline(s, "Telmerex-Cleanup", Status.SUCCESS));

        // Compared as an exact set, so no Process-Deploy pipeline may have run yet.
        assertEquals(set("Telmerex-Bootstrap", "Telmerex-Wait", "Telmerex-Cleanup"), pipelines(state));
        assertEquals("Wait", stepData(state, "TelmerexUnzipStep").get("Verbs"));
        assertEquals(Boolean.TRUE, stepData(state, "TelmerexWaitStep").get("InWait"));
        // The unzipped folder is kept with a .WAIT suffix until the matching Commit package
        // arrives.
        assertTrue(Files.isDirectory(DATA.resolve("Zip/tcm_5-124.Deploy.WAIT")));

        // Same execution id tcm:5-124 with verb Commit. Because && binds tighter than ||, polling
        // ends on a successful Process-Deploy pipeline together with overall success, or on any
        // failure.
        state = send("tcm_5-124.Commit", s -> hasPipeline(s, "Telmerex-Process-Deploy", Status.SUCCESS)
                && s.getStatus() == Status.SUCCESS || s.getStatus() == Status.FAILED);
        assertEquals(state.getMessage().orElse(""), Status.SUCCESS, state.getStatus());
    }

    @Test
    public void brokenPackageEndsInFailed() throws Exception {
        ExecutionState state = send("tcm_5-125.Deploy", s -> s.getStatus() == Status.FAILED);

        // The message serves as both the assertion text and the value checked for the expected
        // error.
        assertTrue(state.getMessage().orElse(""), state.getMessage().orElse("").contains("Bad types"));
        assertTrue(Files.exists(DATA.resolve("Failed/tcm_5-125.Deploy.zip")));
        // No unzipped folder may remain for the failed package.
        assertFalse(Files.exists(DATA.resolve("Zip/tcm_5-125.Deploy")));
    }

    @Test
    public void unzipWaitsWhileTheBlueGreenLockIsHeld() throws Exception {
        // Held by another process on the same state store (another client id).
        DefaultLockRepository reindexer = new DefaultLockRepository(dataSource);
        // Prepares the repository on the same data source the deployer uses, so the deployer sees
        // this lock as held by another client.
        reindexer.afterPropertiesSet();
        // The test fails early if the lock cannot be taken, since the waiting behaviour would then
        // be untested.
        assertTrue(reindexer.acquire("BLUE_GREEN_REINDEXING_LOCK"));
        try {
            zip("tcm_5-126.Deploy");
            enqueue("tcm:5-126", "Deploy");
            // Three seconds spans several one-second check intervals set in the test properties,
            // so the deployer gets the chance to try and must still be waiting.
            Thread.sleep(3000);
            // The zip is still in the base folder and has not been unzipped while the lock is
            // held.
            assertTrue(Files.exists(DATA.resolve("tcm_5-126.Deploy.zip")));
            assertFalse(Files.exists(DATA.resolve("Zip/tcm_5-126.Deploy")));
        } finally {
            // Released in finally so a failed assertion cannot leave the lock held for the
            // remaining tests.
            reindexer.delete("BLUE_GREEN_REINDEXING_LOCK");
        }
        // Once the lock is free the same execution must go on to succeed without being queued
        // again.
        ExecutionState state = await("tcm:5-126", s -> s.getStatus() == Status.SUCCESS);
        assertTrue(hasPipeline(state, "Telmerex-Process-Deploy", Status.SUCCESS));
    }

    private ExecutionState send(String packageName, Predicate<ExecutionState> done) throws Exception {
        zip(packageName);
        // For example, "tcm_5-123.Deploy" gives "tcm_5-123" before the first dot and then the
        // execution id "tcm:5-123"; the text after the dot, "Deploy", becomes the verb.
        String executionId = packageName.substring(0, packageName.indexOf('.')).replace("tcm_", "tcm:");
        enqueue(executionId, packageName.substring(packageName.indexOf('.') + 1));
        return await(executionId, done);
    }

    private void enqueue(String executionId, String verb) {
        // Queues one command with a single verb and the execution id as its only item, naming
        // TelmerexBootstrap; the assertion fails if enqueueing reports failure.
        assertTrue(QueueUtil.enqueue(queueProvider, new JSONCommand(executionId, Collections.singleton(verb),
                "TelmerexBootstrap", Collections.singleton(executionId))));
    }

    private ExecutionState await(String executionId, Predicate<ExecutionState> done) throws InterruptedException {
        // Polls 300 times with 100 ms pauses, about 30 seconds in all. A missing state counts as
        // not done, because the execution may not be stored yet.
        for (int i = 0; i < 300; i++) {
            ExecutionState state = stateStore.findExecutionState(executionId).orElse(null);
            if (state != null && done.test(state)) {
                return state;
            }
            Thread.sleep(100);
        }
        // Includes the last stored state, or an empty Optional, in the failure text.
        throw new AssertionError("Execution " + executionId + " did not end: " + stateStore.findExecutionState(executionId));
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static Set<String> pipelines(ExecutionState state) {
        return state.getPipelineStates().stream().map(PipelineState::getPipelineId).collect(Collectors.toSet());
    }

    private static boolean hasPipeline(ExecutionState state, String pipelineId, Status status) {
        return state.getPipelineStates().stream().anyMatch(p -> p.getPipelineId().equals(pipelineId) && p.getStatus() == status);
    }

    /**
     * The step data of a step, blobs read back as the objects they hold.
     */
    private static Map<String, Object> stepData(ExecutionState state, String stepId) {
        // Gathers the data of every step with this id across all pipelines.
        List<StepData> data = state.getPipelineStates().stream().flatMap(p -> p.getStepStates().stream())
                .filter(s -> s.getStepId().equals(stepId)).flatMap(s -> s.getData().stream()).collect(Collectors.toList());
        // toMap throws on a duplicate key, so two matching steps recording the same key would make
        // this lookup fail.
        return data.stream().collect(Collectors.toMap(StepData::getKey, d -> {
            Object value = d.getValue();
            if (!(value instanceof InputStream)) {
                return value;
            }
            // Blob values come back as streams and are read with Java serialization; any read or
            // class error is rethrown unchecked so the lambda can use it.
            try (ObjectInputStream in = new ObjectInputStream((InputStream) value)) {
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    /**
     * Zips a sample package into the storage base path as the upload endpoint stores it, with the
     * package folder as the zip's top folder.
     */
    private static void zip(String packageName) throws IOException {
        // The package folder under the test resources has exactly the package name, for example
        // tcm_5-123.Deploy.
        Path source = Paths.get("src/test/resources/transport", packageName);
        Files.createDirectories(DATA);
        try (OutputStream out = Files.newOutputStream(DATA.resolve(packageName + ".zip"));
             ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> files = Files.walk(source)) {
            // The stream is adapted to an Iterable so the checked IOException from Files.copy can
            // propagate. Only regular files are added, so empty folders are left out of the zip.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Backslashes are replaced so entry names use '/' on every platform.
                zip.putNextEntry(new ZipEntry(packageName + "/" + source.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
