/*
 * Deploys and undeploys real packages through the container's default pipelines and inspects the
 * file-system content storage afterwards. The class starts one container for all tests, with
 * DEPLOYER_DATA pointing at a temporary folder, so every test shares its storage and state store.
 * Each test uses its own publication number (7 to 13) so their content folders stay apart. pkg
 * copies a sample package from the test resources and rewrites its ids and chosen texts. run then
 * zips the copy into binary storage, calls ProcessingService directly and reads the final status
 * from the state store. exists, read and list look below the content storage folder.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;
import com.jaldeza.delivery.deployer.api.processing.ProcessingService;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Pipeline;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineRegistry;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StateStore;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.impl.model.JSONCommand;
import com.jaldeza.delivery.deployer.steps.extension.TelmerexDeployerExtensionActivator;
import com.jaldeza.delivery.service.ServiceContainer;
import com.jaldeza.delivery.service.extension.PluginLoaderImpl;
import com.jaldeza.delivery.service.plugin.LoadingPhase;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Deploy and undeploy packages through the shipped pipelines: the engine runs the unzip step, the
 * module steps, pre-commit, commit or rollback and cleanup, and the content lands in (or leaves)
 * the file-system content storage, <data>/Binaries/Content.
 */
public class ContentModulesTest {

    /**
     * One folder for the whole class. It holds the data folder, every package copy made by pkg or
     * control, and the plugin folder.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by all tests and closed only once, in stopDeployer.
     */
    private static ConfigurableApplicationContext context;

    private static Path data;

    private static Path content;

    @BeforeClass
    public static void startDeployer() throws Exception {
        data = folder.newFolder("data").toPath();
        // The content storage lies at this fixed place below the data folder; the helpers resolve
        // all their paths against it.
        content = data.resolve("Binaries/Content");
        // Must be set before the container is built, because the container reads it at startup.
        System.setProperty("DEPLOYER_DATA", data.toString());
        // Port 0 lets the embedded server take any free port. No extra step class is registered,
        // so only the shipped steps run.
        context = new SpringApplicationBuilder(ServiceContainer.class).run("--server.port=0");
    }

    @AfterClass
    public static void stopDeployer() {
        context.close();
        System.clearProperty("DEPLOYER_DATA");
    }

    @Test
    public void deployLeavesEveryItemWithItsReferencesAndUndeployRemovesThem() throws Exception {
        // The sample package is deployed unchanged for publication 7. The checks below then look
        // at one stored file for each kind of item it carries.
        assertEquals(Status.SUCCESS, run("tcm_7-100.Deploy", pkg("tcm_7-100.Deploy", 7)));

        assertTrue(read("7/publications/7/meta.properties").contains("title=Publication 7"));
        assertTrue(read("7/schemas/30/content/tcm_7-30-8.xml").contains("uuid:article"));
        assertTrue(read("7/templates/40/meta.properties").contains("type=HTML Fragment"));
        assertTrue(read("7/pages/10/content/tcm_7-10-64.html").contains("Welcome"));
        assertTrue(read("7/components/20/customMeta.xml").contains("<author>Ann</author>"));
        assertTrue(read("7/components/50/meta.properties").contains("multimedia=true"));
        assertTrue(read("7/binaries/50/default/meta.properties").contains("urlPath=/media/img/logo.png"));
        assertTrue(read("7/componentpresentations/20-40/template.properties").contains("type=HTML Fragment"));
        assertTrue(exists("7/componentpresentations/20-40/content/tcm_7-20_tcm_7-40-32.html"));
        assertTrue(exists("7/binaries/50/default/content/logo.png"));
        assertTrue(exists("7/files/img/favicon.ico"));
        assertTrue(read("7/structuregroups/2/keywords.txt").contains("tcm:7-3-4\timg\ttcm:7-2-4"));
        assertTrue(read("7/taxonomies/60/keywords.txt").contains("tcm:7-61-1024\tNews\ttcm:7-60-512\t{author:text=Ann}"));
        // list sorts the names, so this compares the page's reference entries without depending on
        // directory order.
        assertEquals(list("7/references/tcd_7-10-1168231104576"), List.of(
                "tcd_7-20-206158430224", "tcd_7-50-481036337168"));
        assertTrue(exists("7/references/tcd_7-20_40-73014444080/tcd_7-20-206158430224"));
        assertTrue(exists("7/references/tcd_7-50-481036337168/tcd_7-50-206158430224"));
        assertTrue(exists("7/references/tcd_7-60-281474976710720/tcd_7-30-8"));
        assertTrue(read("7/pages/10/content.json").contains("\"components\""));
        assertTrue(read("7/components/20/component.json").contains("\"schemaContent\""));
        assertTrue(read("7/componentpresentations/20-40/content.json").contains("<div>Welcome</div>"));
        // A committed deploy leaves no staging folder under .transactions for its id.
        assertFalse(exists(".transactions/tcm_7-100"));

        // The undeploy package removes every item folder of the deploy except schema 30, which the
        // check after the loop shows is still there.
        assertEquals(Status.SUCCESS, run("tcm_7-101.Undeploy", pkg("tcm_7-101.Undeploy", 7)));

        for (String gone : List.of("publications/7", "pages/10", "components/20", "components/50", "binaries/50",
                "componentpresentations/20-40", "structuregroups/2", "taxonomies/60", "references/tcd_7-10-1168231104576")) {
            assertFalse(gone, exists("7/" + gone));
        }
        assertTrue(exists("7/schemas/30"));
    }

    @Test
    public void packageListingOnlyItsPagesDeploysThem() throws Exception {
        // The zip is named for publication 11 while its content comes from the tcm_7-110 sample
        // rewritten to 11. That sample lists only pages, so pages is the only folder under 11.
        assertEquals(Status.SUCCESS, run("tcm_11-110.Deploy", pkg("tcm_7-110.Deploy", 11)));
        assertTrue(read("11/pages/10/content/tcm_11-10-64.html").contains("Welcome"));
        assertEquals(List.of("pages"), list("11"));
    }

    @Test
    public void componentWithoutSchemaDeploysInAPackageWithSchemas() throws Exception {
        // The pair replaces the schema object in the component JSON with an empty string. The
        // component still deploys while the package carries schemas.
        assertEquals(Status.SUCCESS, run("tcm_13-100.Deploy", pkg("tcm_7-100.Deploy", 13,
                "\"schema\": {\"id\": \"tcm:7-30-8\", \"title\": \"Article\"}, ", "")));
        assertTrue(read("13/components/20/component.json").contains("Welcome"));
    }

    @Test
    public void pluginPipelineRunsInThePlaceItNames() throws Exception {
        // plugin.json declares a Deployer extension whose XML configuration source names a test
        // pipelines.xml. Backslashes become slashes so a Windows path stays a valid JSON string.
        Path plugin = folder.newFolder("plugin").toPath();
        String pipelines = Paths.get("src/test/resources/transport/plugin/pipelines.xml").toAbsolutePath().toString();
        Files.write(plugin.resolve("plugin.json"), ("{\"name\":\"legacy-pipelines\",\"version\":\"1\",\"extensions\":[{\"type\":\"Deployer\","
                + "\"entryPoint\":\"" + TelmerexDeployerExtensionActivator.class.getName() + "\",\"configurationSources\":"
                + "[{\"name\":\"pipeline-conf\",\"type\":\"XML\",\"properties\":{\"xmlFileName\":\"" + pipelines.replace("\\", "/") + "\"}}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        new PluginLoaderImpl(context).loadPlugin(plugin, LoadingPhase.AFTER_APP_INITIALIZED);

        List<String> registered = context.getBean(PipelineRegistry.class).getPipelines().stream().map(Pipeline::getId).collect(Collectors.toList());
        // Index + 1 means the plugin pipeline is registered directly after the process-deploy
        // pipeline it names.
        assertEquals(registered.indexOf("Telmerex-Process-Deploy") + 1, registered.indexOf("Plugin-Publication-Deploy"));

        assertEquals(Status.SUCCESS, run("tcm_12-100.Deploy", pkg("tcm_7-100.Deploy", 12)));
        // The state store is keyed by the colon form of the id that run derives from the zip name.
        List<PipelineState> ran = context.getBean(StateStore.class).findExecutionState("tcm:12-100").get().getPipelineStates();
        assertTrue(ran.stream().anyMatch(pipeline -> pipeline.getPipelineId().equals("Plugin-Publication-Deploy")));
        assertTrue(ran.stream().allMatch(pipeline -> pipeline.getStatus() == Status.SUCCESS));
        assertTrue(exists("12/publications/12/meta.properties"));
    }

    @Test
    public void twoPhaseDeploymentLandsOnCommitAndIsDiscardedOnRollback() throws Exception {
        // The first pair turns the header's COMMIT into WAIT under id tcm:7-102; the publication
        // rewrite then makes it tcm:8-102. The deploy succeeds but writes nothing under 8 until
        // the COMMIT control package for that id arrives.
        assertEquals(Status.SUCCESS, run("tcm_8-102.Deploy", pkg("tcm_7-100.Deploy", 8, "tcm:7-100\" Control=\"COMMIT", "tcm:7-102\" Control=\"WAIT")));
        assertFalse(exists("8"));
        assertEquals(Status.SUCCESS, run("tcm_8-102.Commit", control("tcm:8-102", "COMMIT")));
        assertTrue(exists("8/pages/10/content/tcm_8-10-64.html"));
        assertTrue(exists("8/binaries/50/default/content/logo.png"));

        assertEquals(Status.SUCCESS, run("tcm_9-103.Deploy", pkg("tcm_7-100.Deploy", 9, "tcm:7-100\" Control=\"COMMIT", "tcm:7-103\" Control=\"WAIT")));
        // PREPARE stages the content under .transactions/tcm_9-103 without writing the pages into
        // storage, and ROLLBACK then removes the staging folder.
        assertEquals(Status.SUCCESS, run("tcm_9-103.Prepare", control("tcm:9-103", "PREPARE")));
        assertTrue(exists(".transactions/tcm_9-103"));
        assertFalse(exists("9/pages"));
        assertEquals(Status.SUCCESS, run("tcm_9-103.Rollback", control("tcm:9-103", "ROLLBACK")));
        assertFalse(exists(".transactions/tcm_9-103"));
        // only the binary without a URI, which the binary module copies straight to storage
        assertEquals(List.of("files"), list("9"));
    }

    @Test
    public void failingWorkerRollsBackAndFailsTheExecutionAfterRetriesAndARetryCanSucceed() throws Exception {
        // The first deploy to publication 10 stores page 10, which links to binary 50.
        assertEquals(Status.SUCCESS, run("tcm_10-104.Deploy", pkg("tcm_7-100.Deploy", 10)));
        // binary 51 under the URL of binary 50, which page 10 (not in these packages) uses
        String[] conflicting = {"tcm:7-50", "tcm:7-51", "7-10-64", "7-11-64"};

        // the pre-commit step retries itself until the retries are used up, then the execution fails
        assertEquals(Status.FAILED, run("tcm_10-105.Deploy", pkg("tcm_7-100.Deploy", 10, conflicting)));
        // After the failed deploy nothing from it is left: no page 11, no binary 51 and no staging
        // folder, while binary 50 is kept.
        assertFalse(exists("10/pages/11"));
        assertFalse(exists("10/binaries/51"));
        assertFalse(exists(".transactions/tcm_10-105"));
        assertTrue(exists("10/binaries/50"));

        // the same conflict with binary 51 listed in binaries.json alone
        Path json = pkg("tcm_7-100.Deploy", 10, "tcm:7-50", "tcm:7-51", "7-10-64", "7-11-64",
                "<Binary Id=\"tcm:7-51\" Path=\"/img/logo.png\" Type=\"image/png\" UrlPath=\"/media/img/logo.png\" StructureGroupId=\"tcm:7-3-4\"/>", "",
                "<BinaryKey Id=\"tcm:7-51\" Name=\"logo.png\"/>", "");
        // The four extra pairs replace the Binary and BinaryKey elements for binary 51 with empty
        // strings, so binary 51 is described only by the binaries.json written here over the copy.
        // Its id is already in publication-10 form.
        Files.write(json.resolve("binaries.json"), ("{\"binaries\": [{\"id\": \"tcm:10-51\", \"path\": \"/img/logo.png\", "
                + "\"url\": \"/media/img/logo.png\", \"mimeType\": \"image/png\"}]}").getBytes(StandardCharsets.UTF_8));
        assertEquals(Status.FAILED, run("tcm_10-107.Deploy", json));
        assertFalse(exists("10/binaries/51"));

        // once page 10 no longer uses binary 50, a retry of the pre-commit step lands the package
        StateStore stateStore = context.getBean(StateStore.class);
        // Waits, checking every 10 ms, until the state of tcm:10-106 shows the pre-commit step
        // FAILED; orElse(true) keeps it waiting while no state exists yet. It then deletes page
        // 10's reference to binary 50, so the next retry of that step finds no conflict. An
        // exception is rethrown unchecked and ends only this thread.
        Thread fix = new Thread(() -> {
            try {
                while (stateStore.findExecutionState("tcm:10-106").map(state -> state.getPipelineStates().stream()
                        .flatMap(pipeline -> pipeline.getStepStates().stream())
                        .noneMatch(step -> step.getStepId().equals("TelmerexPreCommitStep") && step.getStatus() == Status.FAILED))
                        .orElse(true)) {
                    Thread.sleep(10);
                }
                Files.delete(content.resolve("10/references/tcd_10-10-1168231104576/tcd_10-50-481036337168"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        fix.start();
        // run blocks until processing returns, and the retry succeeds only after the fix thread
        // has deleted the reference. join then makes sure that thread has finished before the
        // storage is checked.
        assertEquals(Status.SUCCESS, run("tcm_10-106.Deploy", pkg("tcm_7-100.Deploy", 10, conflicting)));
        fix.join();
        assertTrue(exists("10/pages/11"));
        assertTrue(exists("10/binaries/51/default/content/logo.png"));
    }

    /**
     * Builds a control package with only a transaction header naming the execution and the control
     * value. run zips it like any other package.
     */
    private static Path control(String transactionId, String control) throws IOException {
        Path folder = ContentModulesTest.folder.newFolder().toPath();
        Files.write(folder.resolve("transaction.xml"), ("<TransactionHeader TransactionId=\"" + transactionId
                + "\" Control=\"" + control + "\"/>").getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    /**
     * Zips every regular file of the folder into <binary storage base>/<zipName>.zip, each entry
     * under zipName/ with / separators; the zip is closed before processing starts, so the engine
     * reads a complete archive. The ids come from the name: "tcm_7-100.Deploy" gives the execution
     * id "tcm:7-100" and the verb "Deploy". An exception from process is swallowed and the status
     * is read from the state store; get throws if no state was recorded.
     */
    private static Status run(String zipName, Path packageFolder) throws Exception {
        try (OutputStream out = Files.newOutputStream(Paths.get(
                context.getBean(StorageSelector.class).getBinaryStorage().getBasePath(), zipName + ".zip"));
             ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> files = Files.walk(packageFolder)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(zipName + "/" + packageFolder.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        String executionId = zipName.substring(0, zipName.indexOf('.')).replace('_', ':');
        String verb = zipName.substring(zipName.indexOf('.') + 1);
        try {
            context.getBean(ProcessingService.class).process(new JSONCommand(executionId, Collections.singleton(verb),
                    "TelmerexBootstrap", Collections.singleton(zipName + ".zip")));
        } catch (Exception e) {
            // a failed execution: its state says so
        }
        ExecutionState state = context.getBean(StateStore.class).findExecutionState(executionId).get();
        return state.getStatus();
    }

    /**
     * A sample package of src/test/resources/modules for the given publication, with the given
     * texts replaced (pairs of text and replacement) in its files and their names.
     */
    private static Path pkg(String name, int publication, String... replacements) throws IOException, java.net.URISyntaxException {
        // Example: pkg("tcm_7-100.Deploy", 12) copies each file. Its relative name gets every pair
        // with colons written as underscores, then tcm_7- becomes tcm_12-. Its text gets every
        // pair as given, then tcm:7- becomes tcm:12-, tcm_7- becomes tcm_12- and tcm:0-7-1 becomes
        // tcm:0-12-1. Pairs run in order, so a later pair sees the output of an earlier one.
        Path source = Paths.get(ContentModulesTest.class.getResource("/modules/" + name).toURI());
        Path target = folder.newFolder().toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String relative = source.relativize(file).toString();
                for (int i = 0; i < replacements.length; i += 2) {
                    relative = relative.replace(replacements[i].replace(':', '_'), replacements[i + 1].replace(':', '_'));
                }
                Path copy = target.resolve(relative.replace("tcm_7-", "tcm_" + publication + "-"));
                Files.createDirectories(copy.getParent());
                byte[] bytes = Files.readAllBytes(file);
                // PNG files are copied byte for byte, because decoding and re-encoding them as
                // UTF-8 text would corrupt the image.
                if (!file.toString().endsWith(".png")) {
                    String text = new String(bytes, StandardCharsets.UTF_8);
                    for (int i = 0; i < replacements.length; i += 2) {
                        text = text.replace(replacements[i], replacements[i + 1]);
                    }
                    bytes = text.replace("tcm:7-", "tcm:" + publication + "-")
                            .replace("tcm_7-", "tcm_" + publication + "-").replace("tcm:0-7-1", "tcm:0-" + publication + "-1")
                            .getBytes(StandardCharsets.UTF_8);
                }
                Files.write(copy, bytes);
            }
        }
        return target;
    }

    /**
     * All three helpers take paths relative to the content storage, such as "7/pages/10".
     */
    private static boolean exists(String path) {
        return Files.exists(content.resolve(path));
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(content.resolve(path)), StandardCharsets.UTF_8);
    }

    /**
     * Returns the names directly under the folder, sorted, and closes the directory stream. A
     * missing folder throws instead of giving an empty list.
     */
    private static List<String> list(String path) throws IOException {
        try (Stream<Path> files = Files.list(content.resolve(path))) {
            return files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }
}
