/*
 * JPA entity for a PIPELINE row, the middle level between an execution and its steps, identified
 * by the embedded pair of execution id and pipeline id.
 */
package com.jaldeza.delivery.deployer.jpa.domain;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "PIPELINE")
public class PipelineEntity extends StateEntity{
	
	@EmbeddedId
	private PipelineEntityPK pipelinePK;

	/**
	 * Marked non-insertable and non-updatable because EXECUTION_ID is already written through
	 * pipelinePK. This link only navigates to the parent, so the key's executionId must match the
	 * parent's id.
	 */
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	@JoinColumn(name = "EXECUTION_ID", referencedColumnName = "EXECUTION_ID", insertable = false, updatable = false)
	private ExecutionEntity executionEntity;
	
	/**
	 * Steps load eagerly and share the full cascade; a step removed from this set is deleted.
	 */
	@OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, mappedBy = "pipelineEntity", orphanRemoval = true)
	private Set<StepEntity> stepEntities;

	public PipelineEntityPK getPK() {
		return pipelinePK;
	}

	public void setPipelinePK(PipelineEntityPK pipelinePK) {
		this.pipelinePK = pipelinePK;
	}

	public ExecutionEntity getExecutionEntity() {
		return executionEntity;
	}

	public void setExecutionEntity(ExecutionEntity executionEntity) {
		this.executionEntity = executionEntity;
	}

	public Set<StepEntity> getStepEntities() {
		return stepEntities;
	}

	/**
	 * Works like ExecutionEntity.addPipelineEntity: it links both sides and creates the set on
	 * first use.
	 */
	public void addStepEntity(StepEntity stepEntity) {
		if (stepEntities == null) { stepEntities = new HashSet<>(); }
		stepEntities.add(stepEntity);
		stepEntity.setPipelineEntity(this);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		PipelineEntity that = (PipelineEntity) o;
		return Objects.equals(pipelinePK, that.pipelinePK);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), pipelinePK);
	}
}
