/*
 * JPA entity for a STEP row, the leaf of the execution tree, keyed by execution, pipeline and step
 * ids and owning its execution properties. Properties are added through an upsert on the property
 * key, so a step holds one property per key when every add goes through addExecutionProperty.
 */
package com.jaldeza.delivery.deployer.jpa.domain;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "STEP")
public class StepEntity extends StateEntity {

	@EmbeddedId
	private StepEntityPK stepPK;

	/**
	 * Both join columns are read-only here because stepPK writes the same columns; the key's
	 * execution and pipeline ids must match the parent pipeline.
	 */
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "EXECUTION_ID", referencedColumnName = "EXECUTION_ID", insertable = false, updatable = false),
		@JoinColumn(name = "PIPELINE_ID", referencedColumnName = "PIPELINE_ID", insertable = false, updatable = false)
	})
	private PipelineEntity pipelineEntity;

	/**
	 * No fetch type is given, so the JPA default for one-to-many, lazy, applies.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "stepEntity", orphanRemoval = true)
	private Set<ExecutionPropertyEntity> executionProperties;

	public StepEntityPK getPK() {
		return stepPK;
	}

	public void setStepPK(StepEntityPK stepPK) {
		this.stepPK = stepPK;
	}

	public PipelineEntity getPipelineEntity() {
		return pipelineEntity;
	}

	public void setPipelineEntity(PipelineEntity pipelineEntity) {
		this.pipelineEntity = pipelineEntity;
	}

	public Set<ExecutionPropertyEntity> getExecutionProperties() {
		return executionProperties;
	}

	/**
	 * Example: a step holding key "k" with value "a" receives a new entity "k"="b". The existing
	 * entity is updated to "b" and takes the new binary flag, but keeps its data type and id, and
	 * the passed entity is not attached.
	 */
	public void addExecutionProperty(ExecutionPropertyEntity executionPropertyEntity) {
		if(executionProperties == null) {
			executionProperties = new HashSet<>();
		} 
		Optional<ExecutionPropertyEntity> entity = executionProperties
				.stream().filter(e -> e.getKey().equals(executionPropertyEntity.getKey())).findFirst();
		if(entity.isPresent()) {
			entity.get().setValue(executionPropertyEntity.getValue());
			entity.get().setHasBinaryAssociated(executionPropertyEntity.hasBinaryAssociated());
		} else {
			executionProperties.add(executionPropertyEntity);
			executionPropertyEntity.setStepEntity(this);
		}
	}	

	/**
	 * Matches by identity, since ExecutionPropertyEntity defines no equals; with orphanRemoval the
	 * removed row is deleted on flush.
	 */
	public void removeExecutionProperty(ExecutionPropertyEntity executionPropertyEntity) {
		if(executionProperties != null) {
			executionProperties.remove(executionPropertyEntity);
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		StepEntity that = (StepEntity) o;
		return Objects.equals(stepPK, that.stepPK);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), stepPK);
	}
}
