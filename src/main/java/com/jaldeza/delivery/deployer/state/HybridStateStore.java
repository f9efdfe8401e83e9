/*
 * Records execution, pipeline and step status in the database through three JPA DAOs, and rebuilds
 * stored executions as ExecutionState objects through StateMapperFactory. The three setters are
 * upserts: each looks up its row by key and overwrites status and message, or else builds a new
 * entity and attaches it to its parent. A pipeline therefore needs its execution to exist first,
 * and a step needs its pipeline, or IllegalArgumentException is thrown. Deletion asks
 * StepDataStore to drop binary data before the execution row is removed, and every public method
 * runs in a Spring transaction, read-only for the two finders.
 */
package com.jaldeza.delivery.deployer.state;

import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StateStore;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataStore;
import com.jaldeza.delivery.deployer.jpa.dao.JPAExecutionDAO;
import com.jaldeza.delivery.deployer.jpa.dao.JPAPipelineDAO;
import com.jaldeza.delivery.deployer.jpa.dao.JPAStepDAO;
import com.jaldeza.delivery.deployer.jpa.domain.ExecutionEntity;
import com.jaldeza.delivery.deployer.jpa.domain.PipelineEntity;
import com.jaldeza.delivery.deployer.jpa.domain.PipelineEntityPK;
import com.jaldeza.delivery.deployer.jpa.domain.StepEntity;
import com.jaldeza.delivery.deployer.jpa.domain.StepEntityPK;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * This implementation stores the execution states on the database as well a referenced binary data on the {@code
 * BinaryStorage}
 */
@Service
public class HybridStateStore implements StateStore {
    private static final Logger LOG = LoggerFactory.getLogger(HybridStateStore.class);
    /**
     * Page size used by findTopExecutionStates when the caller passes a null limit.
     */
    private static final int DEFAULT_RESULT_SIZE = 25;

    @Autowired
    private JPAExecutionDAO executionDAO;
    @Autowired
    private JPAPipelineDAO pipelineDAO;
    @Autowired
    private JPAStepDAO stepDAO;
    /**
     * Used only by deleteExecution, to remove binary step data while the step properties holding
     * their locations can still be read.
     */
    @Autowired
    private StepDataStore stepDataStore;
    /**
     * Turns an ExecutionEntity, with its pipelines, steps and step data, into an ExecutionState.
     */
    @Autowired
    private StateMapperFactory stateMapper;

    @Transactional
    @Override
    public void setExecutionState(String executionId, Status status, String message) {
        Objects.requireNonNull(executionId);
        // The message is not checked and may be null; it is stored as given and replaces any
        // earlier message.
        Objects.requireNonNull(status);

        ExecutionEntity executionEntity;
        // Existing rows are reloaded and changed in place; otherwise a fresh entity keyed only by
        // the execution id is built. Both paths end in the same save.
        if (executionDAO.exists(executionId)) {
            executionEntity = executionDAO.findOne(executionId);
            LOG.debug("Found execution entity for execution id: {}", executionId);
        } else {
            LOG.debug("Creating new execution entity for execution id: {}", executionId);
            executionEntity = new ExecutionEntity();
            executionEntity.setExecutionId(executionId);
        }
        executionEntity.setStatus(status);
        executionEntity.setStatusMessage(message);
        executionDAO.save(executionEntity);
    }

    @Transactional
    @Override
    public void setPipelineState(String executionId, String pipelineId, Status status, String message) {
        Objects.requireNonNull(executionId);
        Objects.requireNonNull(pipelineId);
        Objects.requireNonNull(status);

        // Pipeline rows are keyed by the pair (execution id, pipeline id), so the same pipeline id
        // under two executions gives two separate rows.
        PipelineEntityPK pk = new PipelineEntityPK(executionId, pipelineId);
        if (pipelineDAO.exists(pk)) {
            LOG.debug("Found pipeline entity for execution id: {} and pipeline id: {}", executionId, pipelineId);
            PipelineEntity existingPipelineEntity = pipelineDAO.findOne(pk);
            existingPipelineEntity.setStatus(status);
            existingPipelineEntity.setStatusMessage(message);
            pipelineDAO.save(existingPipelineEntity);

        } else {
            LOG.debug("Creating new pipeline entity for execution id: {} and pipeline id: {}", executionId,
                    pipelineId);
            // A new pipeline cannot be created without its execution: setExecutionState must
            // already have run for this id, otherwise this throws and nothing is written.
            ExecutionEntity parentExecution = findExecutionEntity(executionId).orElseThrow(() ->
                    new IllegalArgumentException("The execution with id: " + executionId
                            + " does not exists."));
            PipelineEntity newPipelineEntity = new PipelineEntity();
            newPipelineEntity.setPipelinePK(pk);
            newPipelineEntity.setStatus(status);
            newPipelineEntity.setStatusMessage(message);
            // The new pipeline goes in through its parent: it is added to the execution's
            // collection and the execution is saved, not the pipeline through pipelineDAO.
            parentExecution.addPipelineEntity(newPipelineEntity);
            executionDAO.save(parentExecution);
        }

    }

    @Transactional
    @Override
    public void setStepState(String executionId, String pipelineId, String stepId, Status status, String message) {
        Objects.requireNonNull(executionId);
        Objects.requireNonNull(pipelineId);
        Objects.requireNonNull(stepId);
        Objects.requireNonNull(status);

        // Step rows are keyed by the triple (execution id, pipeline id, step id).
        StepEntityPK pk = new StepEntityPK(executionId, pipelineId, stepId);
        if (stepDAO.exists(pk)) {
            LOG.debug("Found step entity for execution id: {}, pipeline id: {} and step id: {}", executionId,
                    pipelineId, stepId);
            StepEntity existingStepEntity = stepDAO.findOne(pk);
            existingStepEntity.setStatus(status);
            existingStepEntity.setStatusMessage(message);
            stepDAO.save(existingStepEntity);
        } else {
            LOG.debug("Creating new step entity for execution id: {}, pipeline id: {} and step id: {}", executionId,
                    pipelineId, stepId);
            // A new step needs its pipeline row, so setPipelineState must have run for this
            // execution and pipeline first.
            PipelineEntity parentPipeline = findPipelineEntity(executionId, pipelineId)
                    .orElseThrow(() -> new IllegalArgumentException("The pipeline for execution id: " + executionId
                            + " and pipeline id: " + pipelineId + " does not exists."));

            StepEntity newStepEntity = new StepEntity();
            newStepEntity.setStepPK(pk);
            newStepEntity.setStatus(status);
            newStepEntity.setStatusMessage(message);
            // As with pipelines, the step is added to the parent pipeline and the pipeline is
            // saved, not the step through stepDAO.
            parentPipeline.addStepEntity(newStepEntity);
            pipelineDAO.save(parentPipeline);
        }
    }

    @Transactional(readOnly = true)
    @Override
    public Optional<ExecutionState> findExecutionState(String executionId) {
        // An unknown id gives an empty Optional rather than an error; a found entity is mapped
        // with its full tree of pipelines, steps and step data.
        return executionDAO.exists(executionId) ? Optional.of(stateMapper
                .mapToExecutionState(executionDAO.findOne(executionId))) : Optional.empty();
    }

    @Transactional
    @Override
    public void deleteExecution(String executionId) {
        LOG.debug("Removing execution ID: {}", executionId);
        // Calling delete Binary Step Data that removes step data from Binary Data Storage
        // This operation must be called first otherwise Binary data won't be deleted because the
        // removal of ExecutionEntity will remove all associations on the HSB and persisting it on the
        // database via cascade
        stepDataStore.deleteBinaryStepData(executionId);
        // Calling delete that removes the business data from DB
        executionDAO.delete(executionId);
        LOG.debug("Execution ID: {} is removed", executionId);

    }

    @Transactional(readOnly = true)
    @Override
    public List<ExecutionState> findTopExecutionStates(Integer limitSize) {
        // Only null falls back to the default of 25. Any other value goes to PageRequest
        // unchanged, and PageRequest rejects sizes below one with IllegalArgumentException.
        if (limitSize == null) {
            LOG.debug("Limit size is not defined. Putting {} as default", DEFAULT_RESULT_SIZE);
            limitSize = DEFAULT_RESULT_SIZE;
        }

        List<ExecutionState> allExecutionState = new ArrayList<>();
        // Reads only the first page (index 0) of at most limitSize executions. No sort is given,
        // so which executions come back is whatever order the repository returns.
        executionDAO.findAll(new PageRequest(0, limitSize))
                .forEach(e -> allExecutionState.add(stateMapper.mapToExecutionState(e)));

        return allExecutionState;
    }

    /**
     * A null from findOne becomes an empty Optional, so the caller can use orElseThrow.
     */
    private Optional<ExecutionEntity> findExecutionEntity(String executionId) {
        return Optional.ofNullable(executionDAO.findOne(executionId));
    }

    /**
     * Builds the same composite key as setPipelineState so the parent of a new step is found.
     */
    private Optional<PipelineEntity> findPipelineEntity(String executionId, String pipelineId) {
        return Optional.ofNullable(pipelineDAO.findOne(new PipelineEntityPK(executionId, pipelineId)));
    }

}
