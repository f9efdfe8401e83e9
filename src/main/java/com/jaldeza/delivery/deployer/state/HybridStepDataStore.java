/*
 * Stores and reads the data each step produces, splitting it by type. Values whose data type can
 * be kept in the DB state store become ExecutionPropertyEntity rows on the step. Blob values are
 * written to the binary storage that StorageSelector returns, and only their location is kept, in
 * a property row flagged as having a binary. StepDataMapperFactory converts in both directions.
 * Reads and removals either target one step by its (execution, pipeline, step) key, or scan all
 * steps of an execution and filter their properties by exact key, key prefix or key set. Removing
 * a flagged property deletes its binary before the row.
 */
package com.jaldeza.delivery.deployer.state;

import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataStore;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.DBStorableStepData;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;
import com.jaldeza.delivery.deployer.impl.model.step.BlobStepData;
import com.jaldeza.delivery.deployer.jpa.dao.JPAStepDAO;
import com.jaldeza.delivery.deployer.jpa.domain.ExecutionPropertyEntity;
import com.jaldeza.delivery.deployer.jpa.domain.StepEntity;
import com.jaldeza.delivery.deployer.jpa.domain.StepEntityPK;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HybridStepDataStore implements StepDataStore {

    private static final Logger LOG = LoggerFactory.getLogger(HybridStepDataStore.class);

    @Autowired
    private JPAStepDAO stepDAO;
    /**
     * Asked for the binary storage on every put and delete, not once.
     */
    @Autowired
    private StorageSelector storageSelector;
    @Autowired
    private StepDataMapperFactory mapperFactory;

    @Transactional
    @Override
    public void storeData(String executionId, String pipelineId, String stepId, ExecutableStepResult stepResults)
            throws ProcessingException {
        Objects.requireNonNull(executionId);
        Objects.requireNonNull(pipelineId);
        Objects.requireNonNull(stepId);
        Objects.requireNonNull(stepResults);

        StepEntityPK pk = new StepEntityPK(executionId, pipelineId, stepId);
        // The step must already exist, for example through the state store's setStepState;
        // otherwise ProcessingException is thrown before anything is mapped or stored.
        if (!stepDAO.exists(pk)) {
            LOG.warn("Unable to find step state for: {}", pk);
            throw new ProcessingException("Unable to find step state for: " + pk);
        }

        // The step entity is loaded once and every mapped item is attached to this same instance
        // inside the transaction.
        StepEntity stepEntity = stepDAO.findOne(pk);
        //translating executionStep Request data to Step Data
        List<StepData> mappedStepData = mapperFactory
                .mapExecutableStepResultToStepData(executionId, pipelineId, stepId, stepResults);

        //storing
        for (StepData stepData : mappedStepData) {
            // Each item goes through the private overload, which chooses database or binary
            // storage per item.
            storeData(stepEntity, stepData);
        }
    }

    private void storeData(StepEntity stepEntity, StepData data) throws ProcessingException {
        // The DB branch casts to DBStorableStepData and the other branch casts to BlobStepData, so
        // any data type whose flag is false must arrive as a BlobStepData or the cast throws
        // ClassCastException.
        if (data.getDataType().canBeStoredInDBStateStore()) {
            ExecutionPropertyEntity property = new ExecutionPropertyEntity();
            property.setKey(data.getKey());
            property.setHasBinaryAssociated(false);
            property.setValue(((DBStorableStepData) data).getValueAsString());
            // The full Java class name of the data type is stored next to the string value.
            property.setDataType(data.getDataType().getJavaType().getName());
            //Storing data on Execution Property Entity
            //this information contains data type (java type) and the actual data
            storeStepDataToDB(stepEntity, property);

        } else {
            BlobStepData blobStepData = (BlobStepData) data;
            StepEntityPK stepPK = stepEntity.getPK();
            // The location joins execution id, pipeline id, step id and key with '+', after
            // HybridStoreHelper rewrites the execution id. Each key of a step thus gets its own
            // binary entry, and storing the same key again for the same step targets the same
            // location.
            String binaryLocation = HybridStoreHelper
                    .createLocationForBinary(stepPK.getExecutionId(), stepPK.getPipelineId(), stepPK.getStepId(),
                            blobStepData.getKey());
            // For such flagged properties the value holds this location; removeStepData and
            // deleteBinaryStepData later read getValue() as the place to delete.
            ExecutionPropertyEntity property = mapperFactory
                    .createExecutionPropertyAssociationForBlobStepData(blobStepData, binaryLocation);
            // The property row is attached to the step before the binary itself is written.
            storeStepDataToDB(stepEntity, property);
            storeStepDataToBS(binaryLocation, blobStepData);

        }
    }

    private void storeStepDataToDB(StepEntity resolvedStep, ExecutionPropertyEntity property) {
        // No save is called here; the property reaches the database only through the step entity
        // loaded earlier in the same transaction.
        resolvedStep.addExecutionProperty(property);
    }

    private void storeStepDataToBS(String location, BlobStepData data) {
        // Puts the blob's value under the computed location in the current binary storage.
        storageSelector.getBinaryStorage().put(location, data.getValue());
    }

    @Transactional(readOnly = true)
    @Override
    public List<StepData> findData(String executionId, String pipelineId, String stepId) {
        Objects.requireNonNull(executionId);
        Objects.requireNonNull(pipelineId);
        Objects.requireNonNull(stepId);
        StepEntityPK pk = new StepEntityPK(executionId, pipelineId, stepId);

        LOG.debug("Trying to find all step data for: '{}'", pk);

        // An unknown step gives an empty list rather than an error.
        if (!stepDAO.exists(pk)) {
            LOG.debug("Step not found for: {}", pk);
            return Collections.emptyList();
        }

        //TODO use max results and offset to eventually limit if there are too many step data
        Set<ExecutionPropertyEntity> properties = Optional
                .ofNullable(stepDAO.findOne(pk).getExecutionProperties())
                .orElse(Collections.emptySet());

        // A step with a null property set is handled as an empty set before mapping.
        return mapperFactory.mapExecutionPropertiesToStepData(properties);
    }

    @Transactional(readOnly = true)
    @Override
    public List<StepData> findData(String executionId) {
        Objects.requireNonNull(executionId);
        LOG.debug("Trying to find all step data for ExecutionId = {}", executionId);

        // Covers every step of the execution, across all of its pipelines; a null result from the
        // DAO counts as no steps.
        List<StepEntity> stepEntities = Optional.ofNullable(stepDAO.findStepByExecutionId(executionId))
                .orElse(Collections.emptyList());

        // Steps with a null property set are skipped. Each step's set is mapped on its own, and
        // the resulting lists are joined in step order.
        return stepEntities.stream()
                .map(StepEntity::getExecutionProperties)
                .filter(Objects::nonNull)
                .map(executionProperty -> mapperFactory.mapExecutionPropertiesToStepData(executionProperty))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    @Override
    public List<StepData> findData(String executionId, String key) {
        Objects.requireNonNull(executionId);
        Objects.requireNonNull(key);
        LOG.debug("Trying to find all step data for ExecutionId = {} and key = {}", executionId, key);
        // Delegates to the key-set overload with a one-element set. The call is on this, so it
        // does not pass through the Spring proxy and runs in the transaction already open here.
        return findData(executionId, Collections.singleton(key));
    }

    @Transactional(readOnly = true)
    @Override
    public List<StepData> findDataWhereKeyStartsWith(String executionId, String keyPrefix) {
        Objects.requireNonNull(executionId);
        Objects.requireNonNull(keyPrefix);

        LOG.debug("Trying to find all step data for ExecutionId = {} and key startsWith = {}", executionId, keyPrefix);
        List<StepEntity> stepEntities = Optional.ofNullable(stepDAO.findStepByExecutionId(executionId))
                .orElse(Collections.emptyList());

        // Matches with String.startsWith: prefix "out" selects keys such as "output" and "out.log"
        // in any step of the execution.
        Set<ExecutionPropertyEntity> executionProperties = getExecutionPropertiesForCriteria(stepEntities,
                property -> property.getKey().startsWith(keyPrefix));

        LOG.debug("Found {} step data in session database for ExecutionId = {} and key startsWith = {}",
                executionProperties.size(), executionId, keyPrefix);

        return mapperFactory.mapExecutionPropertiesToStepData(executionProperties);
    }
    
    /**
     * Same lookup as findDataWhereKeyStartsWith, but returns only the keys, without mapping the
     * properties to step data.
     */
    @Transactional(readOnly = true)
    @Override
    public List<String> findStepDataKeys(String executionId, String keyPrefix){
        Objects.requireNonNull(executionId);
        Objects.requireNonNull(keyPrefix);

        LOG.debug("Trying to find all step data for ExecutionId = {} and key startsWith = {}", executionId, keyPrefix);
        List<StepEntity> stepEntities = Optional.ofNullable(stepDAO.findStepByExecutionId(executionId))
                .orElse(Collections.emptyList());

        Set<ExecutionPropertyEntity> executionProperties = getExecutionPropertiesForCriteria(stepEntities,
                property -> property.getKey().startsWith(keyPrefix));

        LOG.debug("Found {} step data in session database for ExecutionId = {} and key startsWith = {}",
                executionProperties.size(), executionId, keyPrefix);

        // Keys come from a Set of properties, so their order in the list is not defined.
        return executionProperties.stream().map(e->e.getKey()).collect(Collectors.toList());
    }

    /**
     * Removes every property with exactly this key in any step of the execution, not only one.
     */
    @Transactional
    @Override
    public void removeData(String executionId, String key) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(executionId);
        LOG.debug("Removing Step Data for ExecutionId = {} identified by key = {}", executionId, key);

        List<StepEntity> stepEntities = Optional.ofNullable(stepDAO.findStepByExecutionId(executionId))
                .orElse(Collections.emptyList());

        Set<ExecutionPropertyEntity> stepDataToRemove = getExecutionPropertiesForCriteria(stepEntities,
                property -> property.getKey().equals(key));
        LOG.debug("Found {} Step Data to remove for ExecutionId = {} identified by key = {}", stepDataToRemove.size(),
                executionId, key);
        // Each match goes through removeStepData, which deletes any binary before the row is
        // detached.
        stepDataToRemove.forEach(this::removeStepData);
    }

    @Transactional
    @Override
    public void removeDataWhereKeyStartsWith(String executionId, String keyPrefix) {
        Objects.requireNonNull(executionId);
        Objects.requireNonNull(keyPrefix);
        LOG.debug("Removing Step Data for ExecutionId = {} and key startsWith = {}", executionId, keyPrefix);

        List<StepEntity> stepEntities = Optional.ofNullable(stepDAO.findStepByExecutionId(executionId))
                .orElse(Collections.emptyList());

        // Prefix form of removeData: every property of the execution whose key starts with
        // keyPrefix is removed.
        Set<ExecutionPropertyEntity> stepDataToRemove = getExecutionPropertiesForCriteria(stepEntities,
                property -> property.getKey().startsWith(keyPrefix));
        LOG.debug("Found {} Step Data to remove for ExecutionId = {} and key startsWith = {}", stepDataToRemove.size(),
                executionId, keyPrefix);
        stepDataToRemove.forEach(this::removeStepData);
    }


    /**
     * For a flagged property the value is the storage location, so the binary is deleted using it;
     * the row itself is then detached from its owning step.
     */
    private void removeStepData(ExecutionPropertyEntity stepData) {
        //removing data to BinaryStorage if any found
        if (stepData.hasBinaryAssociated()) {
            LOG.trace("Removing Binary Data for execution property = {}", stepData.getValue());
            deleteStepDataFromBS(stepData.getValue());
        }
        LOG.trace("Removing Step Data with id = {}", stepData.getPK());

        //removing Execution Property from Step this will cascade the removal of Execution Property in the database
        stepData.getStepEntity().removeExecutionProperty(stepData);
    }


    @Transactional(readOnly = true)
    @Override
    public List<StepData> findData(String executionId, Set<String> keys) {
        Objects.requireNonNull(executionId);
        Objects.requireNonNull(keys);

        LOG.debug("Trying to find all step data for ExecutionId = {} and keys = {}", executionId, keys);
        List<StepEntity> stepEntities = Optional.ofNullable(stepDAO.findStepByExecutionId(executionId))
                .orElse(Collections.emptyList());

        Set<ExecutionPropertyEntity> executionProperties = getExecutionPropertiesForCriteria(stepEntities,
                property -> keys.contains(property.getKey()));

        LOG.debug("Found {} step data in session database for ExecutionId = {} and keys = {}",
                executionProperties.size(), executionId, keys);

        return mapperFactory.mapExecutionPropertiesToStepData(executionProperties);
    }

    /**
     * Shared scan: flattens the properties of all given steps, skipping steps whose set is null,
     * and keeps those that pass the predicate. The result is a Set with no defined order.
     */
    private Set<ExecutionPropertyEntity> getExecutionPropertiesForCriteria(List<StepEntity> stepEntities,
                                                                           Predicate<ExecutionPropertyEntity> predicate) {
        return stepEntities.stream()
                .map(StepEntity::getExecutionProperties)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(predicate)
                .collect(Collectors.toSet());
    }

    /**
     * Looks up a single key inside one step, giving an empty Optional when the step or the key is
     * missing.
     */
    @Transactional(readOnly = true)
    @Override
    public Optional<StepData> findData(String executionId, String pipelineId, String stepId, String key) {
        Objects.requireNonNull(executionId);
        Objects.requireNonNull(pipelineId);
        Objects.requireNonNull(stepId);
        Objects.requireNonNull(key);
        StepEntityPK pk = new StepEntityPK(executionId, pipelineId, stepId);

        LOG.debug("Trying to find step data for: '{}' and key = {}", pk, key);

        if (!stepDAO.exists(pk)) {
            LOG.debug("Step not found for: {}", pk);
            return Optional.empty();
        }

        //TODO use max results and offset to eventually limit if there are too many step data
        Set<ExecutionPropertyEntity> properties = Optional
                .ofNullable(stepDAO.findOne(pk).getExecutionProperties())
                .orElse(Collections.emptySet()).stream().
                        filter(property -> key.equals(property.getKey()))
                        .collect(Collectors.toSet());

        //If no Step Data is found by provided Execution Id, Pipeline Id, Step Id and key
        if (properties.size() == 0) {
            LOG.debug("No step data found for: {} and key: {}", pk, key);
            return Optional.empty();
        }

        //Checking if more than one Step Date is found for the same Execution Id, Pipeline Id, Step Id and key
        //this behaviour may produce unexpected result
        if (properties.size() > 1) {
            LOG.debug("Found more than one step data for: {} and key: {}. Returning the first one", pk, key);
        }
        // Optional.ofNullable also gives empty if the mapper returns null for the property.
        return Optional.ofNullable(mapperFactory.mapExecutionPropertyToStepData(properties.iterator().next()));
    }

    /**
     * Deletes only the binaries and leaves every row in place. HybridStateStore.deleteExecution
     * calls this through StepDataStore before deleting the execution, while the locations can
     * still be read.
     */
    @Override
    @Transactional(readOnly = true)
    public void deleteBinaryStepData(String executionId) {
        List<StepEntity> stepEntities = Optional.ofNullable(stepDAO.findStepByExecutionId(executionId))
                .orElse(Collections.emptyList());

        //Getting the location of binaryStorage from executionProperties
        stepEntities.stream()
                .map(StepEntity::getExecutionProperties)
                .flatMap(Collection::stream)
                .filter(ExecutionPropertyEntity::hasBinaryAssociated)
                .map(ExecutionPropertyEntity::getValue)
                .forEach(this::deleteStepDataFromBS);
    }

    /**
     * Deletes the entry at this location from the current binary storage.
     */
    private void deleteStepDataFromBS(String location) {
        storageSelector.getBinaryStorage().delete(location);
    }


}
