/*
 * Composite key value for PipelineEntity, stored inline in the PIPELINE table. Equality and hash
 * cover both ids, so it can serve as a set or map key and as the CrudRepository id type.
 */
package com.jaldeza.delivery.deployer.jpa.domain;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class PipelineEntityPK implements Serializable {

	@Column(name = "EXECUTION_ID", nullable = false)
	private String executionId;

	@Column(name = "PIPELINE_ID", nullable = false)
	private String pipelineId;

	/**
	 * No-argument constructor that JPA uses to create the key reflectively before it fills the
	 * fields.
	 */
	public PipelineEntityPK() {
	}

	public PipelineEntityPK(String executionId, String pipelineId) {
		this.executionId=executionId;
		this.pipelineId=pipelineId;
	}

	public String getExecutionId() {
		return executionId;
	}

	public String getPipelineId() {
		return pipelineId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		PipelineEntityPK that = (PipelineEntityPK) o;
		return Objects.equals(executionId, that.executionId) && Objects.equals(pipelineId, that.pipelineId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(executionId, pipelineId);
	}
}
