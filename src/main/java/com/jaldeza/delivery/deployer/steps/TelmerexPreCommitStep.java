/*
 * Pipeline step that collects every transaction log written earlier in the execution and runs
 * their workers before commit. readTransactionLog deserializes all blobs whose key starts with
 * "TransactionLog" and merges their workers into the log with the smallest key. process publishes
 * that log on the thread-local, starts the transaction and adds content data workers to a copy of
 * the worker list. It runs each worker, then runs any workers appended to the log during
 * execution. Each worker failure calls handleFailure before the exception leaves, and the
 * thread-local is cleared in finally.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.processing.annotations.Step;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;
import com.jaldeza.delivery.deployer.impl.model.step.BlobStepData;
import com.telmerex.broker.StorageException;
import com.telmerex.data.json.ContentDataBase;
import com.telmerex.data.json.ContentDataCompPresentation;
import com.telmerex.data.json.ContentDataPage;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.deploy.workers.ComponentPresentationTemplateMetaWorker;
import com.telmerex.storage.deploy.workers.ContentDataWorker;
import com.telmerex.storage.services.LocalThreadTransaction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Step("TelmerexPreCommitStep")
public class TelmerexPreCommitStep extends TelmerexTransactionalExecutableStep {

    private static final Logger LOG = LoggerFactory.getLogger(TelmerexPreCommitStep.class);

    /**
     * Sort transaction log item workers so that component presentation template meta workers come after the others.
     * For undeploy the workers are sorted by undeploy priority.
     */
    static List<TransactionLogItemWorker> sortTransactionLogItemWorkers(final Collection<TransactionLogItemWorker> workers,
                                                                        final ProcessingContext context) {
        if (context.getAction() != null && context.getAction().equals("Undeploy")) {
            return sortForUndeploy(workers);
        }
        return workers
                .stream()
                .sorted((o1, o2) -> {
                    if (o1 instanceof ComponentPresentationTemplateMetaWorker
                            && o2 instanceof ComponentPresentationTemplateMetaWorker) {
                        return ((ComponentPresentationTemplateMetaWorker) o1).compareTo((ComponentPresentationTemplateMetaWorker) o2);
                    } else if (o1 instanceof ComponentPresentationTemplateMetaWorker) {
                        return 1;
                    } else if (o2 instanceof ComponentPresentationTemplateMetaWorker) {
                        return -1;
                    } else {
                        return 0;
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Sort transaction log item workers by descending undeploy priority.
     */
    static List<TransactionLogItemWorker> sortForUndeploy(final Collection<TransactionLogItemWorker> workers) {
        // Integer.compare with the arguments swapped gives descending order without subtraction
        // overflow; the sort is stable, so priorities 1, 5, 3 become 5, 3, 1 and equal priorities
        // keep their input order.
        return workers
                .stream()
                .sorted((o1, o2) -> Integer.compare(o2.getUndeployPriority(), o1.getUndeployPriority()))
                .collect(Collectors.toList());
    }

    /**
     * Reads one serialized object from the blob's stream and closes the stream; IO and
     * missing-class errors become a ProcessingException naming the key.
     */
    private static TransactionLog deserializeTransactionLog(final BlobStepData transactionLogStepData)
            throws ProcessingException {
        LOG.trace("De-serializing transaction log for key = {}", transactionLogStepData.getKey());
        try (ObjectInputStream ois = new ObjectInputStream(transactionLogStepData.getValue())) {
            return (TransactionLog) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new ProcessingException("Couldn't deserialize TransactionLog with key = " + transactionLogStepData.getKey());
        }
    }

    /**
     * Main method, it will process the step and execute all workers from the transaction log.
     */
    @Override
    public ExecutableStepResult process(final ProcessingContext context, final StepDataProvider provider)
            throws ProcessingException {

        BinaryStorage storage = provider.getBinaryStorage();

        String executionId = context.getExecutionId();

        // Called before the try, so its exceptions leave before the thread-local is set and
        // handleFailure is not involved.
        TransactionLog transactionLog = readTransactionLog(executionId, provider, context);

        LOG.debug("Retrieved transaction log. ExecutionId:{}", executionId);

        try {
            // Workers and any workers they create record into the merged log through this
            // thread-local.
            LocalThreadTransaction.set(transactionLog);

            String transactionId = transactionLog.getTransactionId();
            startTransaction(transactionId);

            // Content data workers are added to this copy only, so the log's own list keeps its
            // size.
            List<TransactionLogItemWorker> workers = new ArrayList<>(transactionLog.getTransactionWorkers());

            // Taken before the content workers are added, so it equals the log's own list size,
            // which executeRemainingWorkers compares against.
            final int initialWorkersSize = workers.size();

            addContentDataWorkers(provider, executionId, transactionId, workers);

            LOG.debug("Deployer workers order for transaction '{}': {}",
                        executionId,
                        workers.stream().map(Objects::toString).collect(Collectors.joining(",\n", "[\n", "\n]")));

            executeWorkers(storage, executionId, transactionId, workers);

            executeRemainingWorkers(transactionId, initialWorkersSize);

        } catch (ProcessingException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ProcessingException("Unable to prepare transaction: " + executionId, ex);
        } finally {
            LocalThreadTransaction.set(null);
        }

        return null;
    }

    /**
     * Anything in the log's list past initialWorkersSize was appended while workers ran, so those
     * entries run in order. Then it recurses with the new length to catch workers appended by
     * them, stopping when a pass adds none. Example: 4 at start, 2 appended, so indexes 4 and 5
     * run, then it recurses with 6.
     */
    private void executeRemainingWorkers(final String transactionId, final int initialWorkersSize)
            throws ProcessingException {

        List<TransactionLogItemWorker> newWorkers = LocalThreadTransaction.get().getTransactionWorkers();

        // Taking an array snapshot fixes the loop bounds even if doWork appends more workers;
        // those are handled by the recursive call.
        TransactionLogItemWorker[] finalWorkers = LocalThreadTransaction
                .get()
                .getTransactionWorkers()
                .toArray(new TransactionLogItemWorker[newWorkers.size()]);

        if (initialWorkersSize != finalWorkers.length) {
            LOG.debug("new workers {} where added to TransactionLog. Executing all of them now.",
                    finalWorkers.length - initialWorkersSize);

            for (int i = initialWorkersSize; i < finalWorkers.length; i++) {
                try {
                    finalWorkers[i].doWork();
                } catch (com.telmerex.deployer.ProcessingException | StorageException e) {
                    handleFailure(transactionId, e);
                    throw new ProcessingException("Failed to execute transaction worker. Worker:"
                            + finalWorkers[i].getClass().getName() + " TransactionId:" + transactionId, e);
                } catch (Exception e) {
                    handleFailure(transactionId, e);
                    throw e;
                }
            }
            executeRemainingWorkers(transactionId, finalWorkers.length);
        }
    }

    /**
     * Runs workers in list order and gives each a fresh reader and writer from the storage just
     * before doWork. The first failure calls handleFailure and stops the loop, so later workers
     * never run.
     */
    private void executeWorkers(final BinaryStorage storage, final String executionId, final String transactionId,
                                final List<? extends TransactionLogItemWorker> workers) throws ProcessingException {
        for (TransactionLogItemWorker worker : workers) {
            try {
                LOG.debug("Executing worker. ExecutionId:{}, Class:{}, Name:{}",
                          executionId,
                          worker.getClass().getName(),
                          worker.toString());

                worker.setContentReader(storage.fileReader());
                worker.setContentWriter(storage.fileWriter());
                worker.doWork();

            } catch (com.telmerex.deployer.ProcessingException | StorageException e) {
                handleFailure(transactionId, e);
                throw new ProcessingException("Failed to execute transaction worker. Worker:"
                        + worker.getClass().getName() + " TransactionId:" + transactionId, e);
            } catch (Exception e) {
                handleFailure(transactionId, e);
                throw e;
            }
        }
    }

    TransactionLog readTransactionLog(final String executionId, final StepDataProvider provider,
                                      final ProcessingContext context) throws ProcessingException {
        List<StepData> txLogStepData = provider.findMandatoryStepDataStartsWith(executionId, "TransactionLog");

        // transaction logs are expected to be stored as blobs only
        if (txLogStepData.stream().anyMatch(stepData -> !(stepData instanceof BlobStepData))) {
            throw new ProcessingException("Expected only BlobStepData step types for transaction logs");
        }

        // sort by key
        Collections.sort(txLogStepData, Comparator.comparing(StepData::getKey));

        // first transaction log to hold data
        TransactionLog result = deserializeTransactionLog((BlobStepData) txLogStepData.get(0));

        List<TransactionLogItemWorker> workers =
                new ArrayList<>(sortTransactionLogItemWorkers(result.getTransactionWorkers(), context));

        // collect all further logs workers to the base log
        for (int i = 1; i < txLogStepData.size(); i++) {
            TransactionLog stepTransactionLog = deserializeTransactionLog((BlobStepData) txLogStepData.get(i));
            workers.addAll(sortTransactionLogItemWorkers(stepTransactionLog.getTransactionWorkers(), context));
        }

        // Undeploy removes workers that compare equal under equals and hashCode across logs; the
        // HashSet loses order, so the result is sorted again by descending undeploy priority.
        if ("Undeploy".equals(context.getAction())) {
            Set<TransactionLogItemWorker> uniqueWorkers = new HashSet<>(workers);
            workers = new ArrayList<>(sortTransactionLogItemWorkers(uniqueWorkers, context));
        }
        // Only the worker list of the base log is replaced; nothing else is taken from the other
        // logs.
        result.setTransactionWorkers(workers);

        return result;
    }

    /**
     * Adds at most one worker per prefix, in this order: component presentations, component data,
     * page content, all read from the CONTENT storage mapping.
     */
    private void addContentDataWorkers(final StepDataProvider provider, final String executionId,
                                       final String transactionId,
                                       final List<TransactionLogItemWorker> workers) throws IOException,
            ClassNotFoundException {
        addContentWorker(provider, executionId, transactionId, workers, "ComponentPresentationData_",
                StorageTypeMapping.CONTENT, StorageTypeMapping.COMPONENT_PRESENTATION,
                ContentDataCompPresentation.class);

        addContentWorker(provider, executionId, transactionId, workers, "ComponentData_",
                StorageTypeMapping.CONTENT, StorageTypeMapping.COMPONENT_META, ContentDataPage.class);

        addContentWorker(provider, executionId, transactionId, workers, "PageContentData_",
                StorageTypeMapping.CONTENT, StorageTypeMapping.PAGE_META, ContentDataPage.class);
    }

    /**
     * No matching step data adds nothing. Otherwise each entry is deserialized, null values are
     * skipped, and the items are sorted by id. One ContentDataWorker receives them all, bound to
     * the transaction id and the given source and target mappings.
     */
    private void addContentWorker(final StepDataProvider provider,
                                  final String executionId,
                                  final String transactionId,
                                  final List<TransactionLogItemWorker> workers,
                                  final String prefix,
                                  final StorageTypeMapping storageTypeMapping,
                                  final StorageTypeMapping storageTypeMappingToUpdate,
                                  final Class<? extends ContentDataBase> contentDataClass)
            throws IOException, ClassNotFoundException {
        List<StepData> stepDataList = provider.findStepDataStartsWith(executionId, prefix);
        if (stepDataList == null || stepDataList.isEmpty()) {
            return;
        }

        List<ContentDataBase> dataList = new ArrayList<>();
        for (StepData stepData : stepDataList) {
            ContentDataBase contentData = deserializeContentData(stepData, contentDataClass);
            if (contentData != null) {
                dataList.add(contentData);
            }
        }

        dataList.sort(Comparator.comparing(ContentDataBase::getId));

        // A prefix whose entries all had null values adds no worker.
        if (dataList.size() > 0) {
            workers.add(new ContentDataWorker(transactionId, dataList, storageTypeMapping, storageTypeMappingToUpdate));
        }
    }

    /**
     * The step value must be an InputStream, otherwise the cast throws ClassCastException. The
     * stream is read fully into memory and deserialized, and both streams are closed.
     * contentDataClass.cast throws if the object has another type.
     */
    private ContentDataBase deserializeContentData(final StepData stepData,
                                                   final Class<? extends ContentDataBase> contentDataClass)
            throws IOException, ClassNotFoundException {

        Object stepValue = stepData.getValue();
        if (stepValue == null) {
            return null;
        }

        try (InputStream inputStream = (InputStream) stepValue;
             ObjectInputStream objectInputStream =
                new ObjectInputStream(new ByteArrayInputStream(IOUtils.toByteArray(inputStream)))) {

            return contentDataClass.cast(objectInputStream.readObject());
        }
    }

}
