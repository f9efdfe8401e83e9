/*
 * Pipeline step that tidies up after a package execution: it looks up the execution state, deletes
 * or archives the original zip, removes the working folders, then reports the legacy transport
 * state as SUCCESS. The zip is deleted when cleanup is enabled in the workers configuration.
 * Otherwise it is moved under the transaction storage directory, into Failed or Success depending
 * on whether any pipeline failed. The unzip and transaction-log folders are removed only once a
 * commit or rollback pipeline is present or some pipeline has failed. The two cleanup helpers log
 * their IO and processing failures instead of rethrowing them, and every path through process that
 * completes returns null.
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
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.binarystorage.redis.RedisBinaryStorage;
import com.jaldeza.delivery.deployer.configuration.WorkersConfigurationHolder;
import com.jaldeza.delivery.deployer.impl.model.step.StringStepData;
import com.jaldeza.delivery.deployer.legacy.transport.LegacyTransportStateHelper;
import com.telmerex.deployer.TransactionStorageInitializer;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cleanup step that handles cleanup of the zip packages and the unzip location.
 */
@Step("TelmerexCleanupStep")
public class TelmerexCleanupStep implements ExecutableStep
{
    private static final Logger LOG = LoggerFactory.getLogger( TelmerexCleanupStep.class );
    /**
     * Both the ids here and the pipeline ids they are checked against are lowercased, so the match
     * ignores case.
     */
    private static final List<String> FINAL_STEPS = Arrays.asList( "Telmerex-Commit-TX".toLowerCase(), "Telmerex-Rollback-TX".toLowerCase() );

    @Autowired
    private WorkersConfigurationHolder workersConfigurationHolder;

    @Autowired
    private TransactionStorageInitializer transactionStorageInitializer;

    @Autowired
    private LegacyTransportStateHelper legacyTransportStateHelper;

    /**
     * No settings are read here; the collaborators come from field injection.
     */
    @Override
    public void configure( final Configuration configuration ) throws ConfigurationException
    {

    }

    @Override
    public ExecutableStepResult process( final ProcessingContext context, final StepDataProvider provider ) throws ProcessingException
    {
        String executionId = context.getExecutionId();
        Optional<ExecutionState> executionStateOptional = provider.getCurrentExecutionState( executionId );

        // Without an execution state there is nothing to decide on, so the step returns before
        // cleaning anything or reporting the legacy state.
        if ( !executionStateOptional.isPresent() )
        {
            LOG.error( "Cleanup failed for execution id: {} as the execution state could not be found", executionId );
            return null;
        }
        ExecutionState executionState = executionStateOptional.get();

        // The zip is handled on every run, whereas the folder cleanup below depends on the
        // pipeline states.
        cleanupOrMoveZipPackage( provider, executionState );
        cleanupWorkingFolders( context, provider, executionState );

        // This is reached even after a cleanup error, because both helpers catch and log their
        // exceptions.
        legacyTransportStateHelper.processLegacyTransportState( executionState, Status.SUCCESS );

        return null;
    }

    private void cleanupWorkingFolders( ProcessingContext context, StepDataProvider stepDataProvider, ExecutionState state )
    {
        try
        {
            // Clean up only once a final pipeline has been reached or a pipeline has failed
            boolean isFinalStageOrFailure =
                    state.getPipelineStates()
                            .stream()
                            .anyMatch( ps -> FINAL_STEPS.contains( ps.getPipelineId().toLowerCase() ) ||
                                    Status.FAILED == ps.getStatus() );
            // Example: a single pipeline with any other id and status SUCCESS leaves the folders
            // for later pipelines. A pipeline with id TELMEREX-COMMIT-TX, in any status, or any
            // FAILED pipeline triggers removal.
            if ( isFinalStageOrFailure )
            {
                cleanupUnzipFolder( context, stepDataProvider );
                // Both removals share one try block, so an IOException from the unzip cleanup
                // skips the transaction-folder cleanup.
                cleanupTransactionFolder( context, stepDataProvider );
            }
        }
        catch ( IOException e )
        {
            LOG.error( "Cleanup of unzipped packages failed", e );
        }
    }

    private void cleanupUnzipFolder( ProcessingContext context, StepDataProvider stepDataProvider ) throws IOException
    {
        BinaryStorage binaryStorage = stepDataProvider.getBinaryStorage();
        // Every entry under Zip whose name starts with the file-safe execution id is selected, so
        // several unzipped folders of one execution are all removed.
        Set<String> foldersToDelete = binaryStorage.listFolder( "Zip" )
                .stream().filter( folder -> folder.startsWith( URIUtils.createFileSafeName(context.getExecutionId()) ) ).collect(
                        Collectors.toSet() );
        for ( String folderToDelete : foldersToDelete )
        {
            // The folder path is rebuilt from the storage base path as base/Zip/name and resolved
            // to a concrete location before it is removed.
            binaryStorage.removeFolder( new File( binaryStorage.getResolvedUri( Paths.get( binaryStorage.getBasePath(),
                    "Zip", folderToDelete ).toUri() ) ), false );
        }
    }

    private void cleanupTransactionFolder( ProcessingContext context, StepDataProvider stepDataProvider) throws IOException
    {
        BinaryStorage binaryStorage = stepDataProvider.getBinaryStorage();
        // The transaction log for an execution lives at base/Transaction/file-safe execution id.
        Path transactionLogPath = Paths.get( binaryStorage.getBasePath() )
                .resolve( "Transaction" ).resolve( URIUtils.createFileSafeName(context.getExecutionId()));
        LOG.debug( "Cleaning up transaction log folder: {}", transactionLogPath );
        File transactionLogLocation = new File( binaryStorage.getResolvedUri( transactionLogPath.toUri() ) );

        binaryStorage.removeFolder( transactionLogLocation, false );

        // For redis binary storage, remove the remaining physical folders left on the file system
        if ( binaryStorage instanceof RedisBinaryStorage && transactionLogLocation.exists() )
        {
            // Sorting in reverse order puts children before their parents, so files and subfolders
            // are deleted before the directories that hold them. The boolean results of
            // File.delete are not checked.
            Files.walk( transactionLogLocation.toPath() )
                    .sorted( Comparator.reverseOrder() )
                    .map( Path::toFile )
                    .forEach( File::delete );
        }
    }

    private void cleanupOrMoveZipPackage( final StepDataProvider provider, final ExecutionState state )
    {
        String executionId = state.getExecutionId();
        final BinaryStorage storage = provider.getBinaryStorage();
        try
        {
            // A missing ZipLocation entry and an entry whose value is null are both treated as
            // absent.
            Optional<String> zipLocation = provider.findSingleStepData( executionId, "ZipLocation", StringStepData.class ).flatMap(
                    stringStepData -> Optional.ofNullable( stringStepData.getValue() ) );
            if ( !zipLocation.isPresent() )
            {
                LOG.warn( "Could not locate original zip location for execution id: {}", executionId );
                return;
            }

            Path location = Paths.get( zipLocation.get() );
            if ( workersConfigurationHolder.isCleanup() )
            {
                LOG.debug( "Removing package {} of execution: {}.", location, executionId );
                storage.delete( location.toString() );
            }
            else
            {
                boolean hasFailedPipeline =
                        state.getPipelineStates().stream().anyMatch( pipelineState -> Status.FAILED.equals( pipelineState.getStatus() ) );

                // Create the processed packages (by execution) folders to move to, based on the status (failed/successful)
                Path moveLocation =
                        transactionStorageInitializer.getStorageDirectory().resolve( hasFailedPipeline ? "Failed" : "Success" );
                LOG.debug( "Processed packages of execution id:{} will be moved to {}", executionId, moveLocation );
                // Create the directory
                storage.createDirectories( moveLocation );
                storage.move( location, moveLocation.resolve( location.getFileName() ) );
            }
        }
        catch ( ProcessingException | IOException e )
        {
            // The error is only logged, so process still goes on to the folder cleanup.
            LOG.error( "Cleanup of original zipped packages failed", e );
        }
    }
}
