package com.jaldeza.delivery.deployer.legacy.transport;

import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reports the state of a legacy transport package as its steps move it on: in progress when it is
 * unpacked, failed or successful when it ends. Senders of legacy packages read the state of an
 * execution from the state store (state.xml); this helper writes that state to the deployer log.
 */
@Component
public class LegacyTransportStateHelper {

    private static final Logger LOG = LoggerFactory.getLogger(LegacyTransportStateHelper.class);

    public void processLegacyTransportState(String executionId, StepDataProvider stepDataProvider, Status status) {
        ExecutionState executionState = stepDataProvider.getCurrentExecutionState(executionId).orElse(null);
        if (executionState == null) {
            LOG.info("Legacy transport package {}: {}", executionId, status);
        } else {
            processLegacyTransportState(executionState, status);
        }
    }

    public void processLegacyTransportState(ExecutionState executionState, Status status) {
        LOG.info("Legacy transport package {} ({} pipelines run): {}", executionState.getExecutionId(),
                executionState.getPipelineStates().size(), status);
    }
}
