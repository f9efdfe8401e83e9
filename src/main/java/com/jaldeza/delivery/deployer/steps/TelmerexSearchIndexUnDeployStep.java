/*
 * Removes undeployed pages and components from the search index, only under the "search" profile
 * and only for the "Undeploy" action. process reads the page and component lists from the package
 * instructions and converts their ids with the items provider. Under a per-publication lock keyed
 * the same way as in the deploy step, it bulk-deletes those documents and then updates the
 * existing pages that referenced them.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.annotations.Step;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.RetryPoint;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.steps.providers.TransportPackageItemsProvider;
import com.jaldeza.delivery.deployer.steps.providers.TransportPackageProvider;
import com.jaldeza.delivery.util.ExecutionPostponingUtil;
import com.telmerex.deployer.modules.index.PageUpdate;
import com.telmerex.deployer.modules.index.TcmModelIndexer;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.CommonItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.integration.jdbc.lock.LockRepository;
import org.springframework.integration.support.locks.LockRegistry;
import org.springframework.stereotype.Component;

@Step("TelmerexSearchIndexUnDeployStep")
@Component
public class TelmerexSearchIndexUnDeployStep extends TelmerexSearchIndexStep implements ExecutableStep {
    private static final Logger LOG = LoggerFactory.getLogger(TelmerexSearchIndexUnDeployStep.class);
    /**
     * Set in configure; while it is false, process returns null at once.
     */
    private boolean isSearchProfile = false;

    @Autowired
    private Environment environment;

    @Autowired(required = false)
    private TransportPackageProvider transportPackageProvider;

    @Autowired(required = false)
    private TransportPackageItemsProvider itemsProvider;

    @Autowired(required = false)
    private TcmModelIndexer tcmModelIndexer;

    @Autowired(required = false)
    private PageUpdate pageUpdate;

    @Autowired(required = false)
    private LockRegistry lockRegistry;

    @Autowired(required = false)
    private LockRepository lockRepository;

    @Value("${taxonomy.bluegreen.execution.checkintervalseconds:5}")
    private long postponeExecutionCheckIntervalSeconds;

    /**
     * Maximum wait in milliseconds for the publication lock, 120000 by default.
     */
    @Value("${lock.ttl.millis:120000}")
    private int lockTimeout;

    @Override
    public Optional<RetryPoint> retryPoint(ProcessingContext processingContext) {
        LOG.debug("RETRY!");
        return getRetryPoint();
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        loadRetryPoint(configuration.getConfiguration("RetryPoint"));
        // Runs whatever the profile, and writes the fatal-error flag shared with the deploy step.
        loadDieOnFatalError(configuration.getConfiguration(TRANSACTION_NODE));

        isSearchProfile = Arrays.stream(environment.getActiveProfiles())
            .anyMatch(s -> s.equalsIgnoreCase("search"));

        if (!isSearchProfile) {
            LOG.info("Indexing step configured but search profile is not active. Skipping all Indexing steps");
        }
    }


    @Override
    public ExecutableStepResult process(final ProcessingContext processingContext,
                                        final StepDataProvider stepDataProvider) throws ProcessingException {

        if (!isSearchProfile) {
            return null;
        }

        // An exact, case-sensitive match; deploys are handled by TelmerexSearchIndexDeployStep.
        if (!processingContext.getAction().equals("Undeploy")) {
            return null;
        }

        //block execution and wait until reindexing for blue-green is finished, if executed during reindexing.
        ExecutionPostponingUtil.blockExecution(lockRepository,
                                               "BLUE_GREEN_REINDEXING_LOCK",
                                               postponeExecutionCheckIntervalSeconds);

        final TransportPackage transportPackage = transportPackageProvider.getTransportPackage(processingContext,
                                                                                               stepDataProvider);

        com.telmerex.transport.transportpackage.json.Package packageInstructions = transportPackage.getPackageInstructions();
        int publicationId = transportPackage.getProcessorInstructions().getPublicationId().getItemId();

        //Lock requests updates with the same publicationId to avoid concurrency on ES operation
        String lockKey = String.valueOf(publicationId);
        // The lock object is only obtained here and is not locked until tryLock below, so the
        // early empty return holds no lock.
        Lock lock = lockRegistry.obtain(lockKey);

        List<CommonItem> pages = packageInstructions.getPages();
        List<com.telmerex.transport.transportpackage.json.Component> components = packageInstructions.getComponents();

        // Ids are converted item by item, keeping list order. Component and page ids stay in
        // separate lists because the page update needs the component ids on their own.
        List<String> componentItemsIds = components.stream().map(it -> itemsProvider.convertItemId(it))
                                                   .collect(Collectors.toList());
        List<String> pageItemsIds = pages.stream().map(it -> itemsProvider.convertItemId(it))
                                         .collect(Collectors.toList());

        // Page ids come first, then component ids; duplicates are kept as they come.
        List<String> allItemsIdsToDelete = new ArrayList<>();
        allItemsIdsToDelete.addAll(pageItemsIds);
        allItemsIdsToDelete.addAll(componentItemsIds);
        // With nothing to delete, no lock is taken and the index is not called.
        if (allItemsIdsToDelete.isEmpty()) {
            return null;
        }

        boolean lockAcquired = false;
        try {
            // A false return on timeout raises ProcessingException inside the try, and the catch
            // then wraps it again with the publication id and timeout.
            lockAcquired = lock.tryLock(lockTimeout, TimeUnit.MILLISECONDS);
            if (!lockAcquired) {
                throw new ProcessingException("Couldn't acquire a lock within timeout: " + lockTimeout);
            }

            // Deletion runs before the page update, and both happen under the same lock.
            tcmModelIndexer.deleteDocumentsByBulk(processingContext, allItemsIdsToDelete);

            // Receives the converted component ids but the raw page items.
            pageUpdate.updateExistingPagesContentsAndRelations(componentItemsIds, pages, processingContext);
        } catch (Exception e) {
            LOG.error("Unable to process OS indexing for publication " + publicationId + " lock timeout = " +
                      lockTimeout, e);
            throw new ProcessingException("Unable to process OS indexing for publication " + publicationId +
                                          " lock timeout = " + lockTimeout, e);
        } finally {
            // Released only after a successful tryLock, so a timeout never releases a lock this
            // thread does not hold.
            if (lockAcquired) {
                LOG.debug("Unlock: {}", lockKey);
                lock.unlock();
            }
        }
        return null;
    }

}
