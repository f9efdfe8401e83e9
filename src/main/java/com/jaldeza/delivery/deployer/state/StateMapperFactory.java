/*
 * Converts a stored execution tree into API state objects. An ExecutionEntity becomes a
 * BasicExecutionState holding one BasicPipelineState per pipeline entity, and each of those holds
 * one BasicStepState per step entity, with the step's properties mapped to step data by
 * StepDataMapperFactory. Null collections become empty lists, and one shared helper copies start,
 * end, status and status message onto each level.
 */
package com.jaldeza.delivery.deployer.state;

import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepState;
import com.jaldeza.delivery.deployer.impl.model.state.BasicExecutionState;
import com.jaldeza.delivery.deployer.impl.model.state.BasicPipelineState;
import com.jaldeza.delivery.deployer.impl.model.state.BasicStepState;
import com.jaldeza.delivery.deployer.impl.model.state.StateItem;
import com.jaldeza.delivery.deployer.jpa.domain.ExecutionEntity;
import com.jaldeza.delivery.deployer.jpa.domain.PipelineEntity;
import com.jaldeza.delivery.deployer.jpa.domain.StateEntity;
import com.jaldeza.delivery.deployer.jpa.domain.StepEntity;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StateMapperFactory {

    @Autowired
    private StepDataMapperFactory mapperFactory;

    /**
     * The only public entry point. It requires a non-null entity and reads every pipeline, step
     * and property of the execution in one pass.
     */
    public ExecutionState mapToExecutionState(ExecutionEntity executionEntity) {
        Objects.requireNonNull(executionEntity);
        BasicExecutionState executionState = new BasicExecutionState();
        // The execution id is the entity's key itself, while pipeline and step ids come from parts
        // of their composite keys.
        executionState.setExecutionId(executionEntity.getPK());
        mapCommonProperties(executionState, executionEntity);
        executionState.setPipelineStates(mapToPipelineState(executionEntity.getPipelineEntities()));

        return executionState;
    }

    private List<PipelineState> mapToPipelineState(Set<PipelineEntity> pipelineEntities) {
        // Pipelines follow the iteration order of the entity's Set, so the list order is not
        // guaranteed.
        return Optional.ofNullable(pipelineEntities)
                .orElse(Collections.emptySet()).stream().map(this::mapToPipelineState)
                .collect(Collectors.toList());
    }

    private PipelineState mapToPipelineState(PipelineEntity pipelineEntity) {
        BasicPipelineState pipelineState = new BasicPipelineState();
        pipelineState.setPipelineId(pipelineEntity.getPK().getPipelineId());
        mapCommonProperties(pipelineState, pipelineEntity);
        pipelineState.setStepStates(mapToStepState(pipelineEntity.getStepEntities()));

        return pipelineState;
    }

    private List<StepState> mapToStepState(Set<StepEntity> stepEntities) {
        return Optional.ofNullable(stepEntities).orElse(Collections.emptySet()).stream().map(this::mapToStepState)
                .collect(Collectors.toList());
    }

    private StepState mapToStepState(StepEntity stepEntity) {
        BasicStepState stepState = new BasicStepState();
        stepState.setStepId(stepEntity.getPK().getStepId());
        // Null entries in the property set are skipped, and each remaining property becomes one
        // StepData.
        stepState.setStepData(Optional.ofNullable(stepEntity.getExecutionProperties()).orElse(Collections.emptySet())
                .stream()
                .filter(Objects::nonNull)
                .map(mapperFactory::mapExecutionPropertyToStepData)
                .collect(Collectors.toList()));

        mapCommonProperties(stepState, stepEntity);
        return stepState;
    }

    private void mapCommonProperties(StateItem stateItem, StateEntity stateEntity) {
        // Missing times and messages become Optional.empty rather than null; the status is copied
        // as it is.
        stateItem.setStart(Optional.ofNullable(stateEntity.getStartTime()));
        stateItem.setEnd(Optional.ofNullable(stateEntity.getEndTime()));
        stateItem.setStatus(stateEntity.getStatus());
        stateItem.setStatusMessage(Optional.ofNullable(stateEntity.getStatusMessage()));
    }
}
