package com.jaldeza.delivery.deployer;

import com.jaldeza.delivery.configuration.xml.XMLConfigurationReaderImpl;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;
import com.jaldeza.delivery.deployer.api.processing.ProcessingService;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Pipeline;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineProvider;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineRegistry;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StateStore;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataStore;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;
import com.jaldeza.delivery.deployer.api.queue.QueueHandler;
import com.jaldeza.delivery.deployer.api.queue.QueueProvider;
import com.jaldeza.delivery.deployer.api.queue.QueueUtil;
import com.jaldeza.delivery.deployer.binarystorage.redis.RedisBinaryStorageAdapter;
import com.jaldeza.delivery.deployer.impl.model.JSONCommand;
import com.jaldeza.delivery.deployer.queue.filesystem.FSDeployerQueue;
import com.jaldeza.delivery.deployer.impl.model.step.BasicExecutableStepResult;
import com.jaldeza.delivery.deployer.state.HybridStoreHelper;
import com.jaldeza.delivery.service.extension.PluginLoaderImpl;
import com.jaldeza.delivery.service.plugin.LoadingPhase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StreamUtils;
import org.xml.sax.InputSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The deployer on a file-system queue and binary storage: worker, engine, state store, binary
 * storage and pipeline registration.
 */
public class DeployerTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ConfigurableApplicationContext context;
    private static Path data;

    @BeforeClass
    public static void startDeployer() throws Exception {
        // The data folder is created before the context starts, because its path is the
        // DEPLOYER_DATA value the configuration is started with.
        data = folder.newFolder("data").toPath();
        context = DeployerTestSupport.start("deployer-fs.xml", "DEPLOYER_DATA", data.toString());
    }

    @AfterClass
    public static void stopDeployer() {
        context.close();
        // Cleared after the context closes so the temporary path does not stay set as a system
        // property for other tests in the same JVM.
        System.clearProperty("DEPLOYER_DATA");
    }

    @Test
    public void fileSystemQueueHandsCommandToTheEngine() throws Exception {
        // The test expects the command file to be named from this id with ':' turned into '_' and
        // the action appended: tcm_0-1-66560.Content.json.
        String executionId = "tcm:0-1-66560";
        QueueProvider queueProvider = context.getBean(QueueProvider.class);
        assertTrue(QueueUtil.enqueue(queueProvider, new JSONCommand(executionId, Collections.singleton("Content"),
                "TelmerexBootstrap", Collections.singleton("tcm_0-1-66560.Content.zip"))));
        Path commandFile = data.resolve("Queue/TestQueue/tcm_0-1-66560.Content.json");
        // Checked before the handler is started, so the file comes from enqueue alone and not from
        // any processing.
        assertTrue(Files.exists(commandFile));

        // what the licence verifier would run
        context.getBean(QueueHandler.class).start();

        // Processing goes on after start() returns, so the test waits for the state store to hold
        // the execution before reading its status.
        ExecutionState state = DeployerTestSupport.awaitExecution(context.getBean(StateStore.class), executionId);
        assertEquals(Status.SUCCESS, state.getStatus());
        // The Content action runs the bootstrap pipeline and then the process pipeline, each
        // recorded once as executionId/pipelineId.
        assertEquals(Arrays.asList(executionId + "/Test-Bootstrap", executionId + "/Test-Process"),
                runs(executionId));
        // The command file is gone once the execution has finished, so a done command leaves
        // nothing queued.
        assertFalse(Files.exists(commandFile));
    }

    @Test
    public void engineRetriesAtTheRetryPointAndFailsTheExecutionWithoutOne() throws Exception {
        ProcessingService processingService = context.getBean(ProcessingService.class);
        StateStore stateStore = context.getBean(StateStore.class);

        // process is called directly here; its result and the stored state are checked with no
        // wait.
        assertTrue(processingService.process(new JSONCommand("tcm:0-6-1", Collections.singleton("Retry"),
                "TelmerexBootstrap", Collections.singleton("binary"))));
        assertEquals(Status.SUCCESS, stateStore.findExecutionState("tcm:0-6-1").get().getStatus());
        // Test-Bootstrap is recorded twice: with the Retry action it runs again at the retry
        // point, and Test-Process then follows once.
        assertEquals(Arrays.asList("tcm:0-6-1/Test-Bootstrap", "tcm:0-6-1/Test-Bootstrap", "tcm:0-6-1/Test-Process"), runs("tcm:0-6-1"));
        // a pipeline for any action takes the retry of the action it ran for
        assertTrue(processingService.process(new JSONCommand("tcm:0-6-3", new HashSet<>(Arrays.asList("Retry", "Any")),
                "Republish", Collections.singleton("binary"))));
        // With Republish only Test-Any is picked, and it runs twice because the Retry action makes
        // it retry.
        assertEquals(Arrays.asList("tcm:0-6-3/Test-Any", "tcm:0-6-3/Test-Any"), runs("tcm:0-6-3"));

        try {
            // The Fail action's step throws, and process is expected to pass that failure on as a
            // ProcessingException carrying the step's message.
            processingService.process(new JSONCommand("tcm:0-6-2", Collections.singleton("Fail"),
                    "TelmerexBootstrap", Collections.singleton("binary")));
            fail("The failing step must fail the command");
        } catch (ProcessingException e) {
            assertEquals("boom", e.getMessage());
        }
        ExecutionState failed = stateStore.findExecutionState("tcm:0-6-2").get();
        assertEquals(Status.FAILED, failed.getStatus());
        // The stored message wraps the step's message together with the execution id.
        assertEquals("Failed to deploy 'tcm:0-6-2' because of 'boom'", failed.getMessage().get());
    }

    @Test
    public void stateStoreKeepsStatesAndStepDataAndDeletesBlobs() throws Exception {
        StateStore stateStore = context.getBean(StateStore.class);
        StepDataStore stepDataStore = context.getBean(StepDataStore.class);
        BinaryStorage storage = context.getBean(StorageSelector.class).getBinaryStorage();
        // Each test uses its own ids (0-1, 0-2, 0-6 and so on) so executions stay apart in the
        // store shared by the whole class.
        String executionId = "tcm:0-2-16";
        // Execution, pipeline and step are opened outermost first and failed innermost first, the
        // nesting the assertions below read back.
        stateStore.setExecutionState(executionId, Status.IN_PROGRESS, null);
        stateStore.setPipelineState(executionId, "Pipeline", Status.IN_PROGRESS, null);
        stateStore.setStepState(executionId, "Pipeline", "Step", Status.IN_PROGRESS, null);
        Map<String, Object> values = new HashMap<>();
        values.put("String", "text");
        values.put("Long", 5L);
        values.put("Double", 1.5);
        values.put("Boolean", true);
        // A list is none of the scalar types stored alongside it, so it is expected to go to
        // binary storage; its location is checked below.
        values.put("Blob", new ArrayList<>(Arrays.asList("a", "b")));
        stepDataStore.storeData(executionId, "Pipeline", "Step", new BasicExecutableStepResult(values));
        stateStore.setStepState(executionId, "Pipeline", "Step", Status.FAILED, "boom");
        stateStore.setPipelineState(executionId, "Pipeline", Status.FAILED, "boom");
        stateStore.setExecutionState(executionId, Status.FAILED, "boom");

        ExecutionState execution = stateStore.findExecutionState(executionId).get();
        PipelineState pipeline = execution.getPipelineStates().get(0);
        StepState step = pipeline.getStepStates().get(0);
        // Each of the three levels is expected to carry the same status, the same message, and
        // both a start and an end time, since each was opened and then closed.
        for (com.jaldeza.delivery.deployer.api.processing.pipeline.StatusItem item : Arrays.asList(execution, pipeline, step)) {
            assertEquals(Status.FAILED, item.getStatus());
            assertEquals("boom", item.getMessage().get());
            assertTrue(item.getStart().isPresent() && item.getEnd().isPresent());
        }
        Map<String, Object> stored = new HashMap<>();
        for (StepData stepData : step.getData()) {
            Object value = stepData.getValue();
            // A blob comes back as an InputStream of the Java-serialized object and is
            // deserialized before comparing, while scalar values come back as they were stored.
            stored.put(stepData.getKey(), value instanceof InputStream ? new ObjectInputStream((InputStream) value).readObject() : value);
        }
        assertEquals(values, stored);
        // The blob location is built from execution, pipeline, step and key, so the test can look
        // the blob up in storage directly.
        String blobLocation = HybridStoreHelper.createLocationForBinary(executionId, "Pipeline", "Step", "Blob");
        assertTrue(storage.get(blobLocation).isPresent());

        // Deleting the execution is expected to remove its state, its blob and its step data, as
        // the three checks that follow confirm.
        stateStore.deleteExecution(executionId);
        assertFalse(stateStore.findExecutionState(executionId).isPresent());
        assertFalse(storage.get(blobLocation).isPresent());
        assertTrue(stepDataStore.findData(executionId).isEmpty());
    }

    @Test
    public void binaryStoragePutsGetsListsAndRemovesOnFileSystemAndRedis() throws Exception {
        RedisBinaryStorageAdapter redis = context.getBean(RedisBinaryStorageAdapter.class);
        redis.configure(new XMLConfigurationReaderImpl().readConfiguration(new InputSource(new StringReader(
                "<BinaryStorage Id=\"TestRedis\" Adapter=\"RedisBlobStorage\">"
                        + "<Property Name=\"Host\" Value=\"127.0.0.1\"/><Property Name=\"Port\" Value=\"6379\"/></BinaryStorage>"))));
        // nanoTime makes the id unique per run, because a Redis server may still hold keys from
        // earlier runs and the filters below match on the id's ending.
        String id = "tcm_0-3-" + System.nanoTime() + ".Content.zip";
        // The same steps run against the file-system storage from the configuration and against
        // Redis, so both must behave alike.
        for (BinaryStorage storage : Arrays.asList(context.getBean(StorageSelector.class).getBinaryStorage(), redis.getBinaryStorage())) {
            assertTrue(storage.put(id, new ByteArrayInputStream("content".getBytes(StandardCharsets.UTF_8))));
            try (InputStream in = storage.get(id).get()) {
                assertEquals("content", StreamUtils.copyToString(in, StandardCharsets.UTF_8));
            }
            // getId is the assertion message, naming the storage that failed.
            assertEquals(storage.getId(), 1, storage.getBinaryIds(key -> key.endsWith(id)).size());
            // the id and its folder are there; a prefix of the id is not
            assertTrue(storage.put("folder-" + id + "/" + id, new ByteArrayInputStream("content".getBytes(StandardCharsets.UTF_8))));
            // contains is expected to be true for the folder part of a stored path as well as for
            // a full id.
            assertTrue(storage.contains(id) && storage.contains("folder-" + id));
            // Cutting the last four characters (.zip) leaves a prefix that is no stored id, so
            // contains must not match on a plain prefix.
            assertFalse(storage.getId(), storage.contains(id.substring(0, id.length() - 4)));
            // The nested entry is deleted before the id itself, and each delete is expected to
            // return true.
            assertTrue(storage.delete("folder-" + id + "/" + id));
            assertTrue(storage.delete(id));
            assertFalse(storage.get(id).isPresent());
            assertTrue(storage.getBinaryIds(key -> key.endsWith(id)).isEmpty());
            // a stream that reports nothing available before its first read is stored all the same;
            // a folder lists its own children only, and a missing one lists none
            assertTrue(storage.put("list-" + id + "/a/x", new SequenceInputStream(new ByteArrayInputStream(new byte[0]),
                    new ByteArrayInputStream("content".getBytes(StandardCharsets.UTF_8)))));
            assertTrue(storage.put("list-" + id + "2/b/y", new ByteArrayInputStream("content".getBytes(StandardCharsets.UTF_8))));
            // Only child a of list-<id> is listed: list-<id>2 shares the prefix but adds nothing,
            // and the deeper x is not a direct child.
            assertEquals(storage.getId(), Collections.singleton("a"), storage.listFolder("list-" + id));
            assertTrue(storage.listFolder("missing-" + id).isEmpty());
            // delete accepts several ids in one call.
            assertTrue(storage.delete("list-" + id + "/a/x", "list-" + id + "2/b/y"));
        }
    }

    @Test
    public void fileSystemQueueTakesACommandAgainOnceTheQueuedOneIsDone() throws Exception {
        Path destination = data.resolve("EndpointQueue");
        // Built outside Spring, this queue keeps its files in a subfolder named after the queue
        // under Destination, which is where the delete below looks.
        FSDeployerQueue queue = new FSDeployerQueue("Endpoint", false, 10, new XMLConfigurationReaderImpl().readConfiguration(
                new InputSource(new StringReader("<Queue><Property Name=\"Destination\" Value=\"" + destination + "\"/></Queue>"))), Thread::new);
        assertTrue(queue.start());
        JSONCommand command = new JSONCommand("tcm:0-4-1", Collections.singleton("Content"), "TelmerexBootstrap",
                Collections.singleton("tcm_0-4-1.Content.zip"));
        assertTrue(queue.enqueue(command));
        // refused while the same command is still queued, taken again once a worker is done with it
        assertFalse(queue.enqueue(command));
        // Removing the queued file is what lets the same command be accepted again.
        Files.delete(destination.resolve("Endpoint/tcm_0-4-1.Content.json"));
        assertTrue(queue.enqueue(command));
        queue.stop();
    }

    @Test
    public void pipelinesComeFromConfigurationAndPluginsAndArePickedByActionAndVerb() throws Exception {
        Path plugin = folder.newFolder("plugin").toPath();
        Path pipelines = plugin.resolve("pipelines.xml");
        // Without-Steps has no steps and is expected to be left out of the registry; Plugin-After
        // and Plugin-Before are placed relative to Test-Bootstrap by AfterPipeline and
        // BeforePipeline.
        Files.write(pipelines, ("<Pipelines>"
                + "<Pipeline Id=\"Without-Steps\" Action=\"Publish\" Verb=\"*\"/>"
                + "<Pipeline Id=\"Plugin-After\" Action=\"Publish\" Verb=\"*\" AfterPipeline=\"Test-Bootstrap\"><Steps><Step Id=\"A\"/></Steps></Pipeline>"
                + "<Pipeline Id=\"Plugin-Before\" Action=\"Publish\" Verb=\"Page\" BeforePipeline=\"Test-Bootstrap\"><Steps><Step Id=\"B\"/></Steps></Pipeline>"
                + "</Pipelines>").getBytes(StandardCharsets.UTF_8));
        // The plugin descriptor points a Deployer extension's XML configuration source at
        // pipelines.xml by its absolute path.
        Files.write(plugin.resolve("plugin.json"), ("{\"name\":\"pipelines\",\"version\":\"1\",\"extensions\":[{\"type\":\"Deployer\","
                + "\"entryPoint\":\"com.jaldeza.delivery.deployer.configuration.DeployerPluginActivator\",\"configurationSources\":"
                + "[{\"name\":\"pipeline-conf\",\"type\":\"XML\",\"properties\":{\"xmlFileName\":\"" + pipelines + "\"}}]}]}")
                .getBytes(StandardCharsets.UTF_8));

        // Loaded in the after-initialization phase so the plugin's pipelines join the registry of
        // the running context.
        new PluginLoaderImpl(context).loadPlugin(plugin, LoadingPhase.AFTER_APP_INITIALIZED);

        // Plugin-Before sits right before Test-Bootstrap and Plugin-After right after it, while
        // Without-Steps is absent.
        assertEquals(Arrays.asList("Plugin-Before", "Test-Bootstrap", "Plugin-After", "Test-Undeploy", "Test-Process", "Test-Any"),
                ids(context.getBean(PipelineRegistry.class).getPipelines()));
        PipelineProvider provider = context.getBean(PipelineProvider.class);
        // The verb is matched ignoring case: page matches Plugin-Before's Page, and Plugin-After's
        // * matches as well.
        assertEquals(Arrays.asList("Plugin-Before", "Plugin-After"), ids(provider.getPipelines("Publish", set("page"))));
        // Binary matches only the wildcard verb.
        assertEquals(Collections.singletonList("Plugin-After"), ids(provider.getPipelines("Publish", set("Binary"))));
        assertEquals(Collections.singletonList("Test-Process"), ids(provider.getPipelines("Deploy", set("Content", "commit"))));
        // Lower-case deploy matches no pipeline, so the action is matched with case, unlike the
        // verb.
        assertTrue(provider.getPipelines("deploy", set("Process")).isEmpty());
        // The test expects Test-Process to follow Test-Bootstrap for Deploy with Process, and
        // nothing to follow Test-Process.
        assertEquals("Test-Process", provider.getNextPipeline("Deploy", set("Process"), "Test-Bootstrap").get().getId());
        assertFalse(provider.getNextPipeline("Deploy", set("Process"), "Test-Process").isPresent());
    }

    private static List<String> runs(String executionId) {
        // RUNS is shared by all tests, so runs are filtered by the id plus a slash, which keeps
        // tcm:0-6-1 from also matching tcm:0-6-10.
        return DeployerTestSupport.RecordingStep.RUNS.stream().filter(run -> run.startsWith(executionId + "/")).collect(Collectors.toList());
    }

    private static List<String> ids(List<Pipeline> pipelines) {
        return pipelines.stream().map(Pipeline::getId).collect(Collectors.toList());
    }

    private static HashSet<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
