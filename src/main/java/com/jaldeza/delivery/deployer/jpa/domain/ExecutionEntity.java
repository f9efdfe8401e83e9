/*
 * JPA entity for one EXECUTION row, the root of a tree whose pipelines, and through them steps,
 * are saved, merged and deleted with it by the cascade on its collection.
 */
package com.jaldeza.delivery.deployer.jpa.domain;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "EXECUTION")
public class ExecutionEntity extends StateEntity {
	
	@Id
	@Column(name = "EXECUTION_ID", nullable = false)
	private String executionId;
	
	/**
	 * Eager fetch here, with the same setting on PipelineEntity's steps, means loading an
	 * execution also loads its pipelines and their steps; orphanRemoval deletes a pipeline dropped
	 * from this set.
	 */
	@OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, mappedBy = "executionEntity", orphanRemoval = true)
	private Set<PipelineEntity> pipelineEntities;

	public String getPK() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	public Set<PipelineEntity> getPipelineEntities() {
		return pipelineEntities;
	}

	/**
	 * Links both sides and creates the set on first use, so the getter returns null until an add
	 * or a load. Set the pipeline's key before adding, because its hashCode uses the key.
	 */
	public void addPipelineEntity(PipelineEntity pipelineEntity) {
		if(pipelineEntities==null) pipelineEntities=new HashSet<>();
		pipelineEntities.add(pipelineEntity);
		pipelineEntity.setExecutionEntity(this);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		ExecutionEntity that = (ExecutionEntity) o;
		return Objects.equals(executionId, that.executionId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), executionId);
	}
}
