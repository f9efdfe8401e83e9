/*
 * Composite key for StepEntity made of execution, pipeline and step ids, embedded in STEP and
 * referenced by the join columns of ExecutionPropertyEntity. Equality and hash cover all three
 * ids, and the pipeline and step setters can change them, so do not alter a key while it sits in a
 * hashed set or map.
 */
package com.jaldeza.delivery.deployer.jpa.domain;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class StepEntityPK implements Serializable {

	@Column(name = "EXECUTION_ID", nullable = false)
	private String executionId;

	@Column(name = "PIPELINE_ID", nullable = false)
	private String pipelineId;

	@Column(name = "STEP_ID", nullable = false)
	private String stepId;

	public StepEntityPK() {
	}

	public StepEntityPK(String executionId, String pipelineId, String stepId) {
		this.executionId=executionId;
		this.pipelineId=pipelineId;
		this.stepId=stepId;
	}

	public String getExecutionId() {
		return executionId;
	}

	public String getPipelineId() {
		return pipelineId;
	}

	public void setPipelineId(String pipelineId) {
		this.pipelineId = pipelineId;
	}

	public String getStepId() {
		return stepId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		StepEntityPK stepPK = (StepEntityPK) o;
		return Objects.equals(executionId, stepPK.executionId) && Objects.equals(pipelineId, stepPK.pipelineId) && Objects.equals(stepId, stepPK.stepId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(executionId, pipelineId, stepId);
	}

	/**
	 * Example output: "ExecutionId: e1, PipelineId: p1, StepId: s1".
	 */
	@Override
	public String toString() {
		return "ExecutionId: " + executionId + ", PipelineId: " + pipelineId + ", StepId: " + stepId;
	}
}
