/*
 * Runs an HTTP endpoint that takes uploaded packages, stores each one in binary storage, and
 * queues a command built from its file name. It also serves the state XML of executions read from
 * the state store, and can remove those states. Startup in init must succeed first: it checks the
 * license, picks the binary storage, and optionally deploys every file in a configured directory
 * before any request is handled. GET requests reach handleList, handleBatch, removeStateFile and
 * handleNotification either through their own paths or through doGet, which chooses one from query
 * parameters. Upload and directory deployment share one flow: get the bare file name, parse the
 * command from it, store the bytes, then enqueue.
 */
package com.jaldeza.delivery.deployer.legacy.endpoint.controller;

import com.google.common.base.Strings;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;
import com.jaldeza.delivery.deployer.api.model.Command;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StateStore;
import com.jaldeza.delivery.deployer.api.queue.DeployerQueue;
import com.jaldeza.delivery.deployer.api.queue.QueueProvider;
import com.jaldeza.delivery.deployer.api.queue.QueueUtil;
import com.jaldeza.delivery.deployer.api.state.exception.StateXMLRenderingException;
import com.jaldeza.delivery.deployer.configuration.DeployerCommonLicenseChecker;
import com.jaldeza.delivery.deployer.impl.model.JSONCommand;
import com.jaldeza.delivery.deployer.legacy.rendering.LegacyStateXMLRenderer;
import com.jaldeza.delivery.licensing.LicenseVerifier;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.transport.transaction.summary.DeployerSummaryBatch;
import com.telmerex.util.JAXBUtil;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.metrics.CounterService;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller
@RequestMapping("${deployer.endpoint.routing.path:httpupload}")
public class DeployerLegacyEndpointController {
    private static final Logger LOG = LoggerFactory.getLogger(DeployerLegacyEndpointController.class);

    /**
     * Splits a name like "tcm_0-12-34.Deploy.zip" into executionId "tcm_0-12-34" and verb
     * "Deploy". The lazy id stops at the first dot that is followed by a letters-only segment,
     * another dot and letters. The pattern has no end anchor, so with find() anything after the
     * extension is ignored. A name without two such dots does not match.
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile("(?<executionId>.+?)\\.(?<verb>[a-zA-Z]+?)\\.[a-zA-Z]+", Pattern.CASE_INSENSITIVE);

    private static final String PARAM_TRANSACTION_ID = "transactionid";
    private static final String PARAM_FILENAME = "fileName";
    private static final String PARAM_ACTION = "action";
    private static final String PARAM_EXTENSION = "extension";
    private static final String PARAM_BATCH_FILES = "batchFiles";
    private static final String DEFAULT_RESPONSE_STRING = "SDL Telmerex HTTP Upload and Responder Servlet";

    /**
     * The window size slot is filled by handleMetadataInfo, which always passes 0.
     */
    private static final String META_XML_SNIPPET = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><deployer-meta><windowsize>%d</windowsize></deployer-meta>";

    private static final String BUILD_VERSION = "TCD-build-version";
    private static final String PRODUCT_NAME = "Telmerex CD Deployer";
    private static final String LICENSE_PRODUCT_NAME = "Telmerex CD Deployer";

    /**
     * Marks where the transaction id ends in a state file name; getTransactionIdFromFileName cuts
     * at its first occurrence.
     */
    private static final String STATE_XML_PREFIX = ".state.xml";
    /**
     * Counter key bumped on every enqueue attempt, whether or not the queue accepts the command.
     */
    private static final String SPRING_ACTUATOR_METRIC_NAME = "deployer.endpoint.commands";

    @Autowired
    private ConfigurableApplicationContext context;

    @Autowired
    private StorageSelector storageSelector;

    @Autowired
    private QueueProvider<DeployerQueue> queueProvider;

    @Autowired
    private DeployerCommonLicenseChecker licenseChecker;

    @Autowired
    private CounterService commandsCounter;

    @Autowired
    private StateStore stateStore;

    /**
     * An empty default means no directory is deployed at startup.
     */
    @Value("${deployer.content.location:}")
    private String deployerContentLocation;

    /**
     * Set only in init; every handler that uses storage relies on init having completed.
     */
    private BinaryStorage storage;

    @PostConstruct
    public void init() throws ConfigurationException {
        // The license must pass before anything else is set up; the verifier is given a callback
        // that closes the whole application context.
        LicenseVerifier licenseVerifier = new LicenseVerifier();
        licenseVerifier.configure(licenseChecker.getLicenseFile(), PRODUCT_NAME, LICENSE_PRODUCT_NAME, BUILD_VERSION, () -> context.close());
        if (!licenseVerifier.isProductEnabled()) {
            // Throwing from this @PostConstruct method fails bean creation, so the endpoint never
            // starts without an enabled product.
            throw new ConfigurationException("Product is not enabled. Check your license.");
        }

        // Check if binary storage is set
        storage = storageSelector.getBinaryStorage();
        if (storage == null) {
            throw new ConfigurationException("Could not start Deployer Controller: binary storage is not configured.");
        }

        // Directory deployment runs synchronously inside init, so startup waits for it, including
        // any one-second enqueue retries.
        if (!StringUtils.isEmpty(deployerContentLocation)) {
            processContentFromLocation(deployerContentLocation);
        }
        LOG.info("Deployer Endpoint started.");
    }

    @RequestMapping(value = "/isAlive", method = RequestMethod.GET, produces = "text/html")
    @ResponseBody
    public String isAlive() {
        return DEFAULT_RESPONSE_STRING;
    }

    /**
     * Check to see what is being requested
     * @param request servlet request
     * @return Information depending on processing
     */
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity doGet(HttpServletRequest request) throws IOException {
        // Dispatch order matters: action=list, then action=batch, then action=remove, then a
        // fileName parameter, then a transactionid parameter; with none of these the alive string
        // is returned.
        String action = Strings.nullToEmpty(request.getParameter(PARAM_ACTION)).toLowerCase();
        if ("list".equals(action)) {
            String extension = request.getParameter(PARAM_EXTENSION);
            return ResponseEntity
                    .ok()
                    .contentType(MediaType.TEXT_PLAIN)
                    .body(handleList(extension));
        }

        if ("batch".equals(action)) {
            String batchFilesParam = request.getParameter(PARAM_BATCH_FILES);
            // The batch file names are separated by semicolons; a missing or empty parameter gives
            // null, which handleBatch answers with the default string.
            String[] batchFiles = !Objects.isNull(batchFilesParam) && !batchFilesParam.isEmpty() ? batchFilesParam.split(";") : null;
            return handleBatch(batchFiles);
        }

        String requestedFile = Strings.nullToEmpty(request.getParameter(PARAM_FILENAME));
        if ("remove".equals(action)) {
            return removeStateFile(requestedFile);
        }

        // get action by filename
        if (!Strings.isNullOrEmpty(requestedFile)) {
            // A file name such as "tcm_1-2.state.xml" becomes id "tcm:1-2". Passing legacy=false
            // keeps the stored state after it is read.
            return handleNotification(getTransactionIdFromFileName(requestedFile), false);
        }

        String transactionIdString = Strings.nullToEmpty(request.getParameter(PARAM_TRANSACTION_ID));
        if (!Strings.isNullOrEmpty(transactionIdString)) {
            // The transactionid value is used as is, with no underscore conversion; legacy=true
            // asks for the state to be deleted once it has been served.
            return handleNotification(transactionIdString, true);
        }

        return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(isAlive());
    }

    @RequestMapping(method = RequestMethod.POST, produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity doPost(HttpServletRequest request) throws IOException {
        return ResponseEntity.ok("Telmerex HTTP Upload Servlet");
    }

    @RequestMapping(method = RequestMethod.GET, value = "/remove/{requestedFile:.+}")
    public ResponseEntity removeStateFile(@PathVariable String requestedFile) {
        String transactionId = getTransactionIdFromFileName(requestedFile);
        if (stateStore.findExecutionState(transactionId).isPresent()) {
            LOG.debug("ExecutionState was found with {} id", transactionId);
            stateStore.deleteExecution(transactionId);
            LOG.info("ExecutionState with {} id was removed", transactionId);
        }
        return ResponseEntity.ok().build();
    }

    @RequestMapping(method = RequestMethod.GET, value = "/content/{requestedItem:.*}", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity handleNotification(@PathVariable String requestedItem,
                                             @RequestParam(defaultValue = "false") Boolean legacy) throws IOException {
        // The "meta.xml" request is answered before any state lookup, whatever state exists.
        if ("meta.xml".equalsIgnoreCase(requestedItem)) {
            return handleMetadataInfo();
        }

        // Deleting after reading is allowed only for ids that parse as a TCMURI; any other id
        // keeps its state even when legacy was requested.
        if (getTcmURI(requestedItem) == null) {
            legacy = false;
        }

        Optional<ExecutionState> execution = stateStore.findExecutionState(requestedItem);
        if (execution.isPresent()) {
            String result;
            try {
                result = createStateXmlRenderer().buildStateXml(execution.get());
            } catch (StateXMLRenderingException e) {
                throw new IOException("Unable build state.xml content from ExecutionState with id " + requestedItem, e);
            }
            // The state is deleted only after rendering succeeds, so a repeated legacy request for
            // the same id gets 204.
            if (legacy) {
                stateStore.deleteExecution(requestedItem);
            }
            return ResponseEntity.ok(result);
        }
        LOG.debug("No ExecutionState found with requestedFile {}", requestedItem);
        // A missing state gives 204 No Content rather than an error, so a caller can poll until
        // the state exists.
        return ResponseEntity.noContent().build();
    }

    private ResponseEntity handleMetadataInfo() {
        return ResponseEntity.ok()
                .body(String.format(META_XML_SNIPPET, 0));
    }

    @RequestMapping(method = RequestMethod.GET, value = "/batch/{batchFiles:.*}", produces = {MediaType.TEXT_HTML_VALUE,
            MediaType.TEXT_PLAIN_VALUE, MediaType.APPLICATION_XML_VALUE, MediaType.TEXT_XML_VALUE, MediaType.ALL_VALUE})
    public ResponseEntity handleBatch(@PathVariable String[] batchFiles) throws IOException {
        // Null or empty input returns the plain default string instead of an empty batch document.
        if (batchFiles == null || batchFiles.length < 1) {
            return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(DEFAULT_RESPONSE_STRING);
        }

        DeployerSummaryBatch batch = new DeployerSummaryBatch();
        // Each name is turned into an id, for example "tcm_0-5-6.state.xml" to "tcm:0-5-6". Ids
        // with no state are skipped without notice, and a rendering failure only logs a warning,
        // so the batch holds the transactions that could be built.
        for (final String stateFile : batchFiles) {
            String transactionId = getTransactionIdFromFileName(stateFile);
            Optional<ExecutionState> executionState = stateStore.findExecutionState(transactionId);
            if (executionState.isPresent()) {
                try {
                    String stateContent = createStateXmlRenderer().buildStateXml(executionState.get());
                    // The rendered XML is parsed back into a DeployerTransaction so it can be
                    // added to the batch object and marshalled as one document.
                    DeployerTransaction transaction = (DeployerTransaction) JAXBUtil.unmarshalFromString(DeployerTransaction.class, stateContent);
                    if (transaction != null) {
                        batch.addTransaction(transaction);
                    }
                } catch (StateXMLRenderingException e) {
                    LOG.warn("Unable build state.xml content from ExecutionState with id " + transactionId, e);
                }
            }
        }

        // If marshalling fails, the default string is sent with status 200 instead of an error.
        String result = DEFAULT_RESPONSE_STRING;
        try {
            result = JAXBUtil.marshalToString(batch);
        } catch (JAXBException e) {
            LOG.error("Unable to output batch state files", e);
            // ignore error so that we return the default response
        }
        return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(result);
    }

    /**
     * Lists the files in storage which have the given extension
     * @param extension for which to search
     */
    @RequestMapping(method = RequestMethod.GET, value = "/list/{extension:.+}")
    @ResponseBody
    public String handleList(@PathVariable String extension) {
        if (Strings.isNullOrEmpty(extension)) {
            return DEFAULT_RESPONSE_STRING;
        }
        // Matching ignores case on both sides: the extension is lowercased here and each id in the
        // filter.
        String ext = extension.toLowerCase();
        LOG.debug("Retrieving list of files from storage: {} with extension{} ", storage.getId(), ext);
        String result = storage.getBinaryIds(id -> id.toLowerCase().endsWith(ext))
                .stream()
                .collect(Collectors.joining(":"));
        // Ids "a.zip" and "b.zip" with extension "zip" give "a.zip:b.zip:", with a trailing colon;
        // no matches give an empty string.
        return result.isEmpty() ? "" : result + ":";
    }

    /**
     * Handle multipart file uploads
     */
    @RequestMapping(method = RequestMethod.POST, produces = MediaType.TEXT_HTML_VALUE, consumes = {"multipart/*", "multipart/form-data"})
    public ResponseEntity handleUpload(MultipartHttpServletRequest request) throws IOException {
        // Every file part under every form field is processed, in the order the request map gives
        // them.
        for (List<MultipartFile> files : request.getMultiFileMap().values()) {
            for (MultipartFile uploaded : files) {
                if (uploaded.isEmpty()) {
                    LOG.warn("Skipping empty file '{}'.", uploaded.getOriginalFilename());
                    continue;
                }

                String fileName = uploaded.getOriginalFilename();
                // Backslash paths are cut first and then forward-slash paths, so
                // "C:\pkgs\tcm_0-1-2.Deploy.zip" becomes "tcm_0-1-2.Deploy.zip".
                if (fileName.contains("\\")) {
                    LOG.info("Compatibility mode detected for transport package: {}", fileName);
                    fileName = fileName.substring(fileName.lastIndexOf("\\") + 1, fileName.length());
                }
                if (fileName.contains("/")) {
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
                }

                // A name that does not fit FILENAME_PATTERN is neither stored nor queued.
                JSONCommand command = getJsonCommand(fileName);
                if (command == null) {
                    LOG.debug("Skip {} content.", fileName);
                    continue;
                }

                // The bytes are stored under the same file name that the command lists, before the
                // command is queued.
                storage.put(fileName, uploaded.getInputStream());
                boolean result = enqueue(command);
                // The first failed enqueue ends the request with 503. Earlier files stay stored
                // and queued, and later files are not processed.
                if (!result) {
                    String message = "Could not enqueue command. Suspend package processing.";
                    LOG.error(message);
                    return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(message);
                }
            }
        }

        return ResponseEntity.ok("Telmerex HTTP Upload Servlet");
    }

    /**
     * @param contentLocation  path to the directory with content to deploy
     */
    private void processContentFromLocation(String contentLocation) {
        LOG.info("Start deploying content from {}", contentLocation);
        // listFiles returns null when the path is not a directory or cannot be read; then nothing
        // is deployed.
        File[] content = new File(contentLocation).listFiles();
        if (content != null) {
            LOG.info("Deploying {} contents.", content.length);
            for (File file : content) {
                try {
                    // The absolute path is reduced to its last segment, in the same way as in
                    // handleUpload.
                    String fileName = file.getAbsolutePath();
                    LOG.info("Deploying {}", fileName);
                    if (fileName.contains("\\")) {
                        LOG.debug("Compatibility mode detected for transport package: {}", fileName);
                        fileName = fileName.substring(fileName.lastIndexOf("\\") + 1, fileName.length());
                    }
                    if (fileName.contains("/")) {
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
                    }
                    JSONCommand command = getJsonCommand(fileName);
                    if (command == null) {
                        LOG.debug("Skip {} content.", fileName);
                        continue;
                    }

                    storage.put(fileName, Files.newInputStream(file.toPath()));
                    // Unlike upload, a refused enqueue is retried every second with no limit, so
                    // startup blocks until the queue accepts the command.
                    while (!enqueue(command)) {
                        LOG.info("Could not enqueue command. Suspend package processing.");
                        TimeUnit.SECONDS.sleep(1);
                    }
                } catch (InterruptedException | IOException e) {
                    LOG.error("Failed to process {} content.", file.getAbsolutePath(), e);
                }
            }
        }
        LOG.info("Content from from {} is deployed.", contentLocation);
    }

    private JSONCommand getJsonCommand(String fileName) {
        Matcher matcher = FILENAME_PATTERN.matcher(fileName);
        if (!matcher.find()) {
            LOG.error("Could not parse the uploaded file name: {}.", fileName);
            return null;
        }
        // String.replace changes every "tcm_", so the id matches the colon form used in state
        // lookups.
        String executionId = matcher.group("executionId").replace("tcm_", "tcm:");
        // The command carries one verb and one file, both taken from the matched name.
        return new JSONCommand(executionId, Collections.singleton(matcher.group("verb")), "TelmerexBootstrap", Collections.singleton(fileName));
    }

    private TCMURI getTcmURI(String transactionId) {
        try {
            // Used only as a test of whether the id parses; a ParseException gives null instead of
            // an exception.
            return new TCMURI(transactionId);
        } catch (ParseException e) {
            LOG.debug("{} parameter did not contain a TCM URI string: {} processing as normal file request",
                    PARAM_TRANSACTION_ID, transactionId);
            return null;
        }
    }

    private boolean enqueue(Command command) {
        // The counter goes up before the attempt, so it counts both retries and refused commands.
        commandsCounter.increment(SPRING_ACTUATOR_METRIC_NAME);
        return QueueUtil.enqueue(queueProvider, command);
    }

    private String getTransactionIdFromFileName(String fileName) {
        int stateXmlIndex = fileName.indexOf(STATE_XML_PREFIX);
        // "tcm_0-5-67.state.xml" gives "tcm_0-5-67"; a name without the marker is kept whole.
        String result = stateXmlIndex < 0 ? fileName : fileName.substring(0, stateXmlIndex);
        // Every underscore becomes a colon, so "a_b_c" becomes "a:b:c".
        return result.replace('_', ':');
    }

    private LegacyStateXMLRenderer createStateXmlRenderer() {
        // The renderer is looked up by bean name on every call instead of being injected once.
        return context.getBean("legacyStateXMLRenderer", LegacyStateXMLRenderer.class);
    }
}
