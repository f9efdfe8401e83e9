/*
 * Turns a deployed transport package into search index entities and writes them to the index, but
 * only when the "search" Spring profile is active and the action is "Deploy". configure reads the
 * retry point, the fatal-error flag and the indexable binary extensions. process then loads the
 * package, converts each page and component item into entities, passes their concepts to the
 * concept scheme sync, builds binary entities and merges each one with the component entity that
 * has the same id. Under a lock keyed by publication id, existing pages are updated first. The
 * component entities that were merged into binaries are then swapped for those binaries, and the
 * whole list goes to the indexer.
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
import com.jaldeza.delivery.deployer.facade.ConceptSchemeSyncFacade;
import com.jaldeza.delivery.deployer.steps.providers.TcmIndexSchemaScanner;
import com.jaldeza.delivery.deployer.steps.providers.TransportPackageBinariesProvider;
import com.jaldeza.delivery.deployer.steps.providers.TransportPackageItemsProvider;
import com.jaldeza.delivery.deployer.steps.providers.TransportPackageProvider;
import com.jaldeza.delivery.iq.index.api.data.BaseEntity;
import com.jaldeza.delivery.iq.index.api.data.BaseItemEntity;
import com.jaldeza.delivery.iq.index.api.data.EntityField;
import com.jaldeza.delivery.iq.index.models.AbstractEntity;
import com.jaldeza.delivery.iq.index.models.BaseIndexEntity;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelFieldsHolder;
import com.jaldeza.delivery.util.ExecutionPostponingUtil;
import com.telmerex.deployer.modules.index.BinaryIndexDeploy;
import com.telmerex.deployer.modules.index.ComponentIndex;
import com.telmerex.deployer.modules.index.IndexDeploy;
import com.telmerex.deployer.modules.index.PageIndex;
import com.telmerex.deployer.modules.index.PageUpdate;
import com.telmerex.deployer.modules.index.TcmModelIndexer;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.Binary;
import com.telmerex.transport.transportpackage.json.Item;
import com.telmerex.transport.transportpackage.json.JsonType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.integration.jdbc.lock.LockRepository;
import org.springframework.integration.support.locks.LockRegistry;
import org.springframework.stereotype.Component;

@Step("TelmerexSearchIndexDeployStep")
@Component
public class TelmerexSearchIndexDeployStep extends TelmerexSearchIndexStep implements ExecutableStep {
    private static final Logger LOG = LoggerFactory.getLogger(TelmerexSearchIndexDeployStep.class);
    private static final String BINARY_INDEXING_NODE = "BinaryIndexing";
    private static final String BINARY_EXTENSIONS_ATTRIBUTE = "extensions";
    /**
     * Set once in configure from the active Spring profiles. While it is false, process returns
     * null without reading the package, so the step does nothing until configure has run with
     * "search" active.
     */
    private boolean isSearchProfile = false;

    @Autowired
    private Environment environment;

    /**
     * Optional beans stay null when the context has none. process reaches them only after its
     * profile and action guards pass.
     */
    @Autowired(required = false)
    private TcmModelIndexer tcmModelIndexer;

    @Autowired(required = false)
    private TransportPackageProvider transportPackageProvider;

    @Autowired(required = false)
    private TransportPackageItemsProvider itemsProvider;

    @Autowired(required = false)
    private TransportPackageBinariesProvider binariesProvider;
    @Autowired(required = false)
    private PageUpdate pageUpdate;

    @Autowired(required = false)
    private LockRegistry lockRegistry;

    @Autowired(required = false)
    private LockRepository lockRepository;

    /**
     * Injected through the optional setter below. When no facade bean exists it stays null and
     * concept scheme sync is skipped.
     */
    private ConceptSchemeSyncFacade conceptSchemeSyncFacade;


    @Autowired(required = false)
    public void setConceptSchemeSyncFacade(ConceptSchemeSyncFacade conceptSchemeSyncFacade) {
        this.conceptSchemeSyncFacade = conceptSchemeSyncFacade;
    }

    /**
     * Seconds between checks while waiting on the blue-green reindexing lock; 5 unless the
     * property is set.
     */
    @Value("${taxonomy.bluegreen.execution.checkintervalseconds:5}")
    private long postponeExecutionCheckIntervalSeconds;

    /**
     * Maximum wait in milliseconds for the per-publication lock, 120000 by default. It is also
     * echoed in the timeout error message.
     */
    @Value("${lock.ttl.millis:120000}")
    private int lockTimeout;

    /**
     * Handed to every BinaryIndexDeploy. It stays empty unless the search profile is active and a
     * BinaryIndexing node is configured.
     */
    private Set<String> indexableBinaryExtensions = new HashSet<>();

    @Override
    public Optional<RetryPoint> retryPoint(ProcessingContext processingContext) {
        LOG.debug("RETRY!");
        return getRetryPoint();
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        // Both base-class loaders run whatever the profile, so the retry point and the shared
        // fatal-error flag are set even when indexing is disabled.
        loadRetryPoint(configuration.getConfiguration("RetryPoint"));
        loadDieOnFatalError(configuration.getConfiguration(TRANSACTION_NODE));

        // Profile names are compared ignoring case, so "Search" also enables indexing.
        isSearchProfile = Arrays.stream(environment.getActiveProfiles())
            .anyMatch(s -> s.equalsIgnoreCase("search"));

        if (isSearchProfile) {
            // Extensions are read only under the search profile; otherwise the set stays empty.
            loadBinaryFileExtensions(configuration.getConfiguration(BINARY_INDEXING_NODE));
            LOG.info("Search indexing feature is initialized.");
            LOG.info("Following binary types configured for indexing. Types -> {}", indexableBinaryExtensions);
        } else {
            LOG.info("Indexing step configured but search profile is not active. Skipping all Indexing steps");
        }
    }

    /**
     * Reads the comma-separated "extensions" value into a set: "pdf,docx" becomes {pdf, docx},
     * while "pdf" with no comma becomes the single-element set {pdf}. A null node leaves the set
     * empty, so no binary is indexed.
     */
    private void loadBinaryFileExtensions(Configuration binaryConfiguration) throws ConfigurationException {
        if (binaryConfiguration != null) {
            String extensions = binaryConfiguration.getValue(BINARY_EXTENSIONS_ATTRIBUTE).asString();
            if (extensions.contains(",")) {
                indexableBinaryExtensions = Collections.unmodifiableSet(Arrays.stream(extensions.split(","))
                                                                            .collect(Collectors.toSet()));
            } else {
                indexableBinaryExtensions = Collections.singleton(extensions);
            }
        } else {
            LOG.warn("No binary file extensions configured. Will not index any incoming binaries.");
        }
    }


    @Override
    public ExecutableStepResult process(final ProcessingContext processingContext, final StepDataProvider stepDataProvider)
        throws ProcessingException {

        if (!isSearchProfile) {
            return null;
        }

        // The action must equal "Deploy" exactly, case included; Undeploy actions are left to
        // TelmerexSearchIndexUnDeployStep.
        if (!processingContext.getAction().equals("Deploy")) {
            return null;
        }

        //block execution and wait until reindexing for blue-green is finished, if executed during reindexing.
        ExecutionPostponingUtil.blockExecution(lockRepository,
                                               "BLUE_GREEN_REINDEXING_LOCK",
                                               postponeExecutionCheckIntervalSeconds);

        // Times the data-collection phase. It is reset after the lock is acquired, so the later
        // metrics leave out the time spent waiting for the lock.
        long start = System.nanoTime();

        final TransportPackage transportPackage =
            transportPackageProvider.getTransportPackage(processingContext, stepDataProvider);

        final List<BaseEntity> entitiesToIndex = new LinkedList<>();
        // Scanned once, then shared by every item conversion and by the later page update.
        final TcmModelFieldsHolder tcmModelFieldsHolder = TcmIndexSchemaScanner.scanPackageForIndexableKeys(transportPackage);

        LOG.info("Indexable keys: {}", tcmModelFieldsHolder);

        // Items are converted one at a time into the shared list. processItem rethrows any
        // failure, which stops the loop and the whole step.
        itemsProvider.getAllItems(transportPackage).forEach(item ->
                                                                processItem(item, tcmModelFieldsHolder,
                                                                            transportPackage, entitiesToIndex));
        // Check vocabularies for missing concept schemes and sync them if any found;
        // this will also trigger a re-index of content that has instances of missing schemes
        syncMissingConceptSchemesAndReindex(entitiesToIndex);

        // Built after the concept sync, so the sync sees only page and component entities, not
        // binaries.
        final List<BaseEntity> binaryEntities = getBinariesForIndexing(transportPackage);
        // Changes the binary entities in place by merging component fields into them. The returned
        // set holds the component entities that were merged, which must be dropped before
        // indexing.
        final Set<BaseEntity> entitiesToExclude = initBinariesEntities(entitiesToIndex, binaryEntities);

        int publicationId = transportPackage.getProcessorInstructions().getPublicationId().getItemId();
        LOG.info("Indexing metrics: Publication {} collecting data from package took {} ms",
                 publicationId,
                 TimeUnit.MILLISECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS));

        //Lock requests updates with the same publicationId to avoid concurrency on ES operation
        String lockKey = String.valueOf(publicationId);
        // One lock per publication id. Index updates for the same publication run one at a time
        // while other publications can proceed; the undeploy step builds its key the same way.
        Lock lock = lockRegistry.obtain(lockKey);
        boolean lockAcquired = false;
        try {
            long lockStart = System.nanoTime();
            // Waits up to lockTimeout ms. It returns false on timeout and throws
            // InterruptedException if interrupted, and both cases end in the catch below.
            lockAcquired = lock.tryLock(lockTimeout, TimeUnit.MILLISECONDS);
            LOG.info("Lock acquired: {} in {} ms", lockKey,
                     TimeUnit.MILLISECONDS.convert(System.nanoTime() - lockStart, TimeUnit.NANOSECONDS));

            start = System.nanoTime();
            // This exception is thrown inside the try, so the catch below rewraps it as
            // TelmerexContentDataException.
            if (!lockAcquired) {
                throw new ProcessingException("Couldn't acquire a lock within timeout: " + lockTimeout);
            }

            // Runs before the binary swap below, so the page update receives the component
            // entities rather than the merged binary entities.
            pageUpdate.updateExistingPages(entitiesToIndex, tcmModelFieldsHolder, processingContext);
            LOG.info("Indexing metrics: Publication {} ES page update took {} ms",
                     publicationId,
                     TimeUnit.MILLISECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS));

            // Replace the component entities that were merged into binary entities
            // with those binary entities
            entitiesToIndex.removeAll(entitiesToExclude);
            entitiesToIndex.addAll(binaryEntities);
            // The final list holds page entities, unmerged component entities and every binary
            // entity, including binaries that matched no component.
            tcmModelIndexer.index(processingContext, entitiesToIndex);

            LOG.info("Indexing metrics: total OS update took {} ms", TimeUnit.MILLISECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS));
        } catch (Exception ex) {
            // Every failure is rethrown as TelmerexContentDataException, including a lock timeout
            // and an interrupt.
            LOG.error("Unable to process OS indexing.", ex);
            throw new TelmerexContentDataException("Unable to process OS indexing.", ex);
        } finally {
            // Unlocks only after a successful tryLock, so a timeout or interrupt never tries to
            // release a lock this thread does not hold.
            if (lockAcquired) {
                LOG.debug("Unlock: {}", lockKey);
                lock.unlock();
            }
        }

        return null;
    }

    /**
     * Gathers the concept maps of all BaseIndexEntity instances into one map from key to concept
     * values and passes it to the facade; without a facade it does nothing. Keys repeated across
     * entities are unioned: {s1:[c1]} and {s1:[c2], s2:[c3]} give {s1:[c1,c2], s2:[c3]}.
     */
    private void syncMissingConceptSchemesAndReindex(List<BaseEntity> entitiesToIndex) {
        if (conceptSchemeSyncFacade != null) {
            Map<String, Set<String>> collectedConcepts = entitiesToIndex.stream()
                                                                        .filter(BaseIndexEntity.class::isInstance)
                                                                        .map(BaseIndexEntity.class::cast)
                                                                        .filter(bie -> bie.getConcepts() != null)
                                                                        .map(AbstractEntity::getConcepts)
                                                                        .flatMap(concepts -> concepts.entrySet().stream())
                                                                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                                                           (a, b) -> {
                                                                                // Copying into a new set means the merge never
                                                                                // alters the entities' own concept sets.
                                                                                Set<String> merged = new HashSet<>(a);
                                                                                merged.addAll(b);
                                                                                return merged;
                                                                            } ));

            conceptSchemeSyncFacade.syncMissingConceptSchemesAndReindex(collectedConcepts);
        }
    }

    /**
     * For each binary entity that is a BaseItemEntity, finds the first item entity with the same
     * id, copies over every field the binary lacks, and takes that entity's item type and
     * concepts. When a field name exists on both, the binary's value is kept and the clash is
     * logged. A binary with no match is left unchanged and only warned about. Returns the matched
     * entities so the caller can remove them.
     */
    protected Set<BaseEntity> initBinariesEntities(List<BaseEntity> entitiesToIndex, List<BaseEntity> binaryEntities) {
        Set<BaseEntity> entitiesToExclude = new HashSet<>();
        // Iterate over each binary entity
        binaryEntities.stream().filter(BaseItemEntity.class::isInstance).map(BaseItemEntity.class::cast)
                      .forEach(binaryEntity -> {
                String binaryId = binaryEntity.getId();
                // Fetch the corresponding component entity to merge
                Optional<BaseItemEntity> componentEntity = entitiesToIndex.stream()
                                                                          .filter(BaseItemEntity.class::isInstance)
                                                                          .map(BaseItemEntity.class::cast)
                                                                          .filter(baseEntity -> baseEntity.getId()
                                                                                                          .equals(binaryId))
                                                                          .findFirst();

                BaseEntity component = componentEntity.map(entity -> {
                    // Merge fields from component entity into binary entity
                    entity.getFields().forEach(entityField -> {
                        String fieldName = entityField.getFieldName();
                        Optional<EntityField> binaryEntityField = binaryEntity.getField(fieldName);
                        // No duplicate field name exists.
                        if (!binaryEntityField.isPresent()) {
                            binaryEntity.addField(entityField);
                            return;
                        }
                        // The field is known to be present here, so orElse(null) never yields
                        // null.
                        Object value = binaryEntityField.orElse(null).getValue();
                        LOG.info("Duplicate key entry found while merging binary & component models! BinaryValue will "
                                 + "be used for this entity:{} key:{}, binaryValue:{}, componentValue:{}", binaryId,
                                 fieldName, value, entityField.getValue());
                    });
                    // Item type and concepts are overwritten outright, unlike fields, where the
                    // binary's own values win.
                    binaryEntity.setItemType(entity.getItemType());
                    binaryEntity.setConcepts(entity.getConcepts());
                    return entity;
                }).orElseGet(() -> {
                    LOG.warn("Corresponding component model does not exist for binaryId {}", binaryId);
                    return null;
                });

                if (component != null) {
                    entitiesToExclude.add(component);
                }
            });

    return entitiesToExclude;
    }

    @NotNull
    protected List<BaseEntity> getBinariesForIndexing(TransportPackage transportPackage) {
        final List<Binary> allBinaries = binariesProvider.getAllBinaries(transportPackage);
        final List<BaseEntity> binaryEntities = allBinaries.stream().distinct()
                                                           .map(binary ->
                                                               new BinaryIndexDeploy(binary,
                                                                                     getBinaryPath(transportPackage),
                                                                                     transportPackage,
                                                                                     indexableBinaryExtensions))
                                                           .map(BinaryIndexDeploy::process)
                                                           .filter(Optional::isPresent)
                                                           .map(Optional::get)
                                                           .collect(Collectors.toList());
        if (binaryEntities.size() != allBinaries.size()) {
            LOG.error("Some binaries have not been processed because of errors! Please check the log for more "
                      + "information.");
        }
        return binaryEntities;
    }

    /**
     * Dispatches on the item's JSON type name. Pages and components are converted and their
     * entities appended to the shared list; schemas and all other types are skipped with a debug
     * log. Any exception from the lookup or the conversion is logged and rethrown as
     * TelmerexContentDataException naming the package.
     */
    private void processItem(final Item item,
                             final TcmModelFieldsHolder tcmModelFieldsHolder,
                             final TransportPackage transportPackage,
                             final List<BaseEntity> entities) {
        IndexDeploy indexDeploy;
        try {
            switch (JsonType.findByName(item.getItemType())) {
                case PAGE:
                    indexDeploy = new PageIndex(item, tcmModelFieldsHolder);
                    entities.addAll(indexDeploy.process(transportPackage));
                    break;
                case COMPONENT:
                    indexDeploy = new ComponentIndex(item, tcmModelFieldsHolder);
                    entities.addAll(indexDeploy.process(transportPackage));
                    break;
                case SCHEMA:
                    LOG.debug("Schema entity {} is not independently indexed", item.getId());
                    break;
                default:
                    //Log... not supported type
                    LOG.debug("Entity {} ({}) isn't suitable for indexing", item.getId(), item.getItemType());
                    break;
            }
        } catch (Exception e) {
            LOG.error("Error during collecting stuff for indexing of TransportPackage {}", transportPackage, e);
            throw new TelmerexContentDataException("Error while processing item Types from TransportPackage: "
                                                  + transportPackage.toString(), e);
        }
    }

    /**
     * Binaries are located in the "Binaries" subfolder of the TransportPackage location.
     */
    private String getBinaryPath(final TransportPackage transportPackage) {
        // Plain concatenation with no separator, so the location path must already end with one:
        // "/data/pkg/" gives "/data/pkg/Binaries".
        return transportPackage.getLocationPath() + "Binaries";

    }
}
