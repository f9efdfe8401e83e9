/*
 * Unpacks an incoming package zip in binary storage and works out which processing verbs later
 * steps must run. process first passes the blue-green reindexing lock to
 * ExecutionPostponingUtil.blockExecution and marks legacy transport state IN_PROGRESS. It then
 * builds a DeployPackage from the file name, unzips into the storage "Zip" directory and moves the
 * zip next to the unzipped folder. The verbs come from VERBS_MAP, keyed by package type, the
 * transport package's transaction control type and whether the execution is in wait. On any
 * failure the zip is deleted or moved to "Failed", the legacy state is set to FAILED and the
 * exception is rethrown.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.processing.annotations.Step;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.configuration.WorkersConfigurationHolder;
import com.jaldeza.delivery.deployer.impl.model.step.BasicExecutableStepResult;
import com.jaldeza.delivery.deployer.impl.model.step.StringStepData;
import com.jaldeza.delivery.deployer.legacy.transport.LegacyTransportStateHelper;
import com.jaldeza.delivery.deployer.steps.util.TelmerexStepUtil;
import com.jaldeza.delivery.util.ExecutionPostponingUtil;
import com.telmerex.deployer.model.DeployPackage;
import com.telmerex.transport.TransactionControlType;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.integration.jdbc.lock.LockRepository;

@Step("TelmerexUnzipStep")
public class TelmerexUnzipStep implements ExecutableStep {
    private static final Logger LOG = LoggerFactory.getLogger(TelmerexUnzipStep.class);
    /**
     * Filled once in the static block; keys come from makeKey and values are verb sets that
     * identifyVerbs joins with ";". A combination with no entry makes identifyVerbs throw.
     */
    private static final Map<String, Set<String>> VERBS_MAP;
    /**
     * Only a lower-case or upper-case ".zip" suffix matches, not mixed case. The group is greedy,
     * so "a.b.zip" yields "a.b".
     */
    private static final Pattern BARE_FILENAME_PATTERN = Pattern.compile("(?<bareFileName>.+)(\\.)(zip|ZIP)");
    @Autowired
    private WorkersConfigurationHolder workersConfigurationHolder;

    @Autowired
    private LegacyTransportStateHelper legacyTransportStateHelper;

    /**
     * Falls back to 5 seconds when the property is not set.
     */
    @Value("${taxonomy.bluegreen.execution.checkintervalseconds:5}")
    private long postponeExecutionCheckIntervalSeconds;

    private LockRepository lockRepository;

    @Autowired
    public void setLockRepository(LockRepository lockRepository) {
        this.lockRepository = lockRepository;
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        //nothing to do here
    }

    @Override
    public ExecutableStepResult process(ProcessingContext context, StepDataProvider stepDataProvider)
            throws ProcessingException{
        // Runs before any state is written, so an execution held here has not yet been marked
        // IN_PROGRESS.
        ExecutionPostponingUtil.blockExecution(lockRepository, "BLUE_GREEN_REINDEXING_LOCK", postponeExecutionCheckIntervalSeconds);
        // The name is relative to the storage base path; unzipAndMove and getPackageLocation
        // resolve it against that base.
        String zipFileName = TelmerexStepUtil.createPackageFileName(context);
        String executionId = context.getExecutionId();
        getLegacyTransportStateHelper().processLegacyTransportState(executionId, stepDataProvider, Status.IN_PROGRESS);
        try {
            final BinaryStorage storage = stepDataProvider.getBinaryStorage();
            // Built from the name alone, before storage is touched, so a package name that cannot
            // be parsed fails before anything is unzipped.
            final DeployPackage deployPackage = getDeployPackage(new File(zipFileName));
            Path unzipDirectory = getUnzipDirectory(storage);
            Path unzippedFilePath = unzipAndMove(storage, zipFileName, unzipDirectory);
            final TransportPackage transportPackage = new TransportPackage(unzippedFilePath.toFile(), storage);
            final String verbs;
             // Only a verb failure removes the unzipped folder here; the outer catch then handles
             // the zip itself.
             try {
                verbs = identifyVerbs(context, stepDataProvider, deployPackage, transportPackage);
            } catch (ProcessingException e) {
                 cleanUnzipLocation(storage, unzippedFilePath);
                 throw e;
            }

            final Map<String, Object> stepDataMap = new HashMap<>();
            // TelmerexWaitStep reads UnzipLocation as mandatory step data.
            if (deployPackage.isContent()) {
                stepDataMap.put("UnzipLocation", transportPackage.getLocation().toString());
            }
            // Uses the package's own processor instructions when it has them, otherwise the Action
            // step data recorded earlier for this execution.
            stepDataMap.put("Action", getCommandAction(executionId, transportPackage, stepDataProvider));
            stepDataMap.put("Verbs", verbs);
            // unzipAndMove has already moved the zip into the unzip directory, so this is its new
            // location, not the original one.
            stepDataMap.put("ZipLocation", unzipDirectory.resolve(zipFileName).toString());
            return new BasicExecutableStepResult(stepDataMap);
        } catch (Exception e) {
            cleanupOrMovePackage(zipFileName, stepDataProvider, executionId);
            getLegacyTransportStateHelper().processLegacyTransportState(executionId, stepDataProvider, Status.FAILED);
            throw e;
        }
    }
    public LegacyTransportStateHelper getLegacyTransportStateHelper(){
        return legacyTransportStateHelper;
    }

    /**
     * Finds the zip wherever it currently is and does nothing more if neither location holds it.
     */
    private void cleanupOrMovePackage(String zipFileName, StepDataProvider stepDataProvider, String executionId){
        final BinaryStorage binaryStorage = stepDataProvider.getBinaryStorage();
        getPackageLocation(zipFileName, binaryStorage).ifPresent(
            location -> cleanupOrMovePackage (location, binaryStorage, executionId));

    }

    private void cleanupOrMovePackage(Path location, BinaryStorage binaryStorage, String executionId) {
        // The worker configuration's cleanup flag chooses between deleting the package and keeping
        // it in a "Failed" folder.
        if(workersConfigurationHolder.isCleanup()) {
            LOG.debug("Removing package {} of execution:{}.", location, executionId);
            binaryStorage.delete(location.toString());
        } else {
            // The "Failed" folder sits under the storage base, is created if needed, and keeps the
            // package's file name. An IOException is only logged, so the original failure still
            // propagates.
            final Path moveLocation = Paths.get(binaryStorage.getBasePath()).resolve("Failed");
            LOG.debug("Package of execution id:{} will be moved to {}", executionId, moveLocation);
            try {
                binaryStorage.createDirectories(moveLocation);
                binaryStorage.move(location, moveLocation.resolve(location.getFileName()));
            } catch (IOException e) {
                LOG.error("Cleanup of original zipped packages failed", e);
            }
        }
    }

    /**
     * Checks the original location first and then the unzip directory, because a failure can
     * happen before or after unzipAndMove moves the zip. For example, with base "/s" and "pkg.zip"
     * it tries "/s/pkg.zip", then "/s/Zip/pkg.zip". Existence is checked with java.io.File, not
     * through BinaryStorage.
     */
    private Optional<Path> getPackageLocation(String zipFileName, BinaryStorage binaryStorage){
        final Path unzipDirectory = getUnzipDirectory(binaryStorage);
        final Path origLocation = Paths.get(binaryStorage.getBasePath(), zipFileName);
        if (origLocation.toFile().exists()){
            LOG.debug("Found package location {}", origLocation);
            return Optional.of(origLocation);
        }
        final Path movedLocation = unzipDirectory.resolve(zipFileName);
        if (movedLocation.toFile().exists()){
            LOG.debug("Found package location {}", movedLocation);
            return Optional.of(movedLocation);
        }
        LOG.warn("Package location not found for "+ zipFileName);
        return Optional.empty();
    }

    private String getCommandAction(String executionId, TransportPackage transportPackage, StepDataProvider stepDataProvider) throws ProcessingException{
        // Processor instructions decide where the action comes from; when they are null, the
        // execution must already have an Action in its step data.
        if (transportPackage.getProcessorInstructions() != null) {
            return transportPackage.getAction();
        } else {
            return ((StringStepData)stepDataProvider.findMandatorySingleStepData(executionId, "Action", StringStepData.class)).getValue();
        }
    }


    /**
     * True only while the path that TelmerexWaitStep recorded as WaitLocation still exists in
     * binary storage.
     */
    boolean isWaitPackageExists(ProcessingContext context, StepDataProvider provider) throws ProcessingException {
        StringStepData mandatorySingleStepData =
            provider.findMandatorySingleStepData(context.getExecutionId(), "WaitLocation", StringStepData.class);
        LOG.debug("Found Wait package location {} for execution Id {}", mandatorySingleStepData.getValue(),
                  context.getExecutionId());
        // The recorded path is checked through binary storage, so a wait folder that was moved or
        // deleted makes this false.
        return provider.getBinaryStorage().contains(mandatorySingleStepData.getValue());
    }

    /**
     * Strips any directory and the zip suffix, so "in/pkg_1.zip" gives "pkg_1", while "pkg.tar"
     * comes back unchanged.
     */
    String getBareFilename(String completeFileName) {
        final String fileName = Paths.get(completeFileName).getFileName().toString();
        Matcher matcher = BARE_FILENAME_PATTERN.matcher(fileName);
        return matcher.matches() ? matcher.group("bareFileName") : fileName;
    }

    /**
     * Unzipped folders and the zips moved after unzipping both live in this "Zip" subdirectory of
     * the storage base.
     */
    Path getUnzipDirectory(BinaryStorage storage) {
        final Path storageDirectory = Paths.get(storage.getBasePath());
        return storageDirectory.resolve("Zip");
    }

    Path unzipAndMove(BinaryStorage storage, String zipFileName, Path unzipDirectory)
            throws ProcessingException {
        File zipFile = new File(zipFileName);
        // The returned path is derived from the zip name rather than read from the archive; for
        // example, "pkg.zip" gives "<base>/Zip/pkg".
        Path unzippedFilePath = unzipDirectory.resolve(getBareFilename(zipFileName));

        File completeFilePath = Paths.get(storage.getBasePath(), zipFileName).toFile();
        try {
            storage.unzip(completeFilePath, unzipDirectory.toFile());
            // Moving the zip next to its unzipped folder marks it as handled. If the rename fails,
            // the unzipped folder is removed first. The ProcessingException thrown here is not an
            // IOException, so it passes through the catch below.
            File renamedPackage = new File(unzipDirectory.toFile(), zipFileName);
            if (!storage.renameTo(completeFilePath, renamedPackage)) {
                cleanUnzipLocation(storage, unzippedFilePath);
                throw new ProcessingException("Couldn't rename. File:" + zipFile);
            }

        } catch (IOException e) {
            throw new ProcessingException("Couldn't unzip. File:" + zipFile, e);
        }
        return unzippedFilePath;
    }

    void cleanUnzipLocation(BinaryStorage storage, Path unzippedFilePath) throws ProcessingException {
        try {
            // The true flag asks for the folder to be removed together with its contents.
            storage.removeFolder(unzippedFilePath.toFile(), true);
        } catch (IOException e) {
            throw new ProcessingException("Couldn't remove unzipped file. Path: "+unzippedFilePath, e);
        }

    }

    DeployPackage getDeployPackage(File packageFile) throws ProcessingException{
        try {
            return new DeployPackage(packageFile);
        } catch (ParseException|IndexOutOfBoundsException e) {
            throw new ProcessingException("Invalid file name for package: "+ packageFile, e);
        }
    }

    String identifyVerbs(ProcessingContext context, StepDataProvider stepDataProvider,
                         DeployPackage deployPackage, TransportPackage transportPackage)
        throws ProcessingException {
        // Example: a COMMIT package with COMMIT control while in wait gives Process, PreCommit and
        // Commit. If the process pipeline has already succeeded, the wait flag is cleared and the
        // key without WAIT gives only Commit.
        String executionId = context.getExecutionId();
        TransactionControlType controlType = transportPackage.getTransactionControl();
        DeployPackage.DeployPackageType packageType = deployPackage.getType();
        StringJoiner sj = new StringJoiner(";");

        boolean isInWait = TelmerexStepUtil.isInWait(context, stepDataProvider);
        if (isInWait) {
            LOG.debug("IsInWait was set to true for execution id:{}", executionId);
            // The execution is flagged as waiting, but the folder TelmerexWaitStep renamed is
            // gone, so the step cannot go on.
            if (!isWaitPackageExists(context, stepDataProvider)){
                throw new ProcessingException("Inconsistent WAIT state. ExecutionId: "+ executionId);
            }

            if(deployPackage.getType().equals(DeployPackage.DeployPackageType.COMMIT)){
                LOG.debug("Handling commit package for execution id: {},Checking if we already processed wait packages", executionId);
                ExecutionState executionState = stepDataProvider.getCurrentExecutionState(executionId).orElseThrow(
                    () -> new ProcessingException("Could not find execution state for id: "+executionId));
                // Takes the first pipeline state whose id matches either process pipeline,
                // ignoring case; only that state's status is checked.
                Optional<PipelineState> processPipeline = executionState.getPipelineStates().stream().filter(
                        (pipelineState) -> {String pipelineId = pipelineState.getPipelineId();
                            return "Telmerex-Process-Deploy".equalsIgnoreCase(pipelineId) || "Telmerex-Process-Undeploy".equalsIgnoreCase(pipelineId);
                        }).findFirst();
                if (processPipeline.isPresent() && processPipeline.get().getStatus().equals(Status.SUCCESS)){
                    LOG.debug("Wait package was successfully processed for execution id: {}", executionId);
                    isInWait = false;
                }
            }
        }

        // Any combination that the static block does not list gives null and is rejected below.
        Set<String> verbs = VERBS_MAP.get(makeKey(packageType, controlType, isInWait));
        if (verbs == null) {
            throw new ProcessingException(
                    "Bad types. DeployPackageType:"+packageType+" TransactionControlType:"+controlType+" InWait:"+ isInWait);
        }
        // Sets with more than one verb are built by Collectors.toSet, which promises no iteration
        // order, so the joined order need not follow the order the verbs were listed in.
        verbs.forEach(sj::add);
        return sj.toString();
    }

    static Set<String> makeSet(String ... verbs){
        // A single verb becomes an immutable singleton; more verbs are collected into a set, so
        // any duplicates collapse.
        return verbs.length == 1 ? Collections.singleton(verbs[0])
                : Arrays.stream(verbs).collect(Collectors.toSet());
    }

    static String makeKey(DeployPackage.DeployPackageType packageType,
                          TransactionControlType controlType, boolean isInWait){
        final String waitKey = "WAIT";
        // The key is the two toString values joined with no separator, plus "WAIT" when the
        // execution is in wait.
        StringBuilder keyBuilder = new StringBuilder(packageType.toString()).append(controlType.toString());
        return isInWait ? keyBuilder.append(waitKey).toString() : keyBuilder.toString();
    }

    static {
        // Registers eight combinations. PREPARE and ROLLBACK packages have entries only for the
        // in-wait case, so outside a wait they are rejected. While waiting, CONTENT and COMMIT
        // packages under COMMIT control run all three verbs.
        VERBS_MAP = new HashMap<>();
        VERBS_MAP.put(makeKey(DeployPackage.DeployPackageType.CONTENT, TransactionControlType.COMMIT, false),
                      makeSet("Process", "PreCommit", "Commit"));
        VERBS_MAP.put(makeKey(DeployPackage.DeployPackageType.CONTENT, TransactionControlType.WAIT, false), makeSet ("Wait"));
        VERBS_MAP.put(makeKey(DeployPackage.DeployPackageType.PREPARE, TransactionControlType.PREPARE, true),
                       makeSet("Process", "PreCommit"));
        VERBS_MAP.put(makeKey(DeployPackage.DeployPackageType.COMMIT, TransactionControlType.COMMIT, false), makeSet("Commit"));
        VERBS_MAP.put(makeKey(DeployPackage.DeployPackageType.ROLLBACK, TransactionControlType.ROLLBACK, true),
                makeSet("Rollback"));
        VERBS_MAP.put(makeKey(DeployPackage.DeployPackageType.CONTENT, TransactionControlType.ROLLBACK, true),
                makeSet("Rollback"));
        VERBS_MAP.put(makeKey(DeployPackage.DeployPackageType.COMMIT, TransactionControlType.COMMIT, true),
                makeSet("Process", "PreCommit", "Commit"));
        VERBS_MAP.put(makeKey(DeployPackage.DeployPackageType.CONTENT, TransactionControlType.COMMIT, true),
                makeSet("Process", "PreCommit", "Commit"));
    }
}
