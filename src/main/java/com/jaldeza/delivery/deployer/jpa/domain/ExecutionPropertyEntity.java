/*
 * JPA entity for one key/value row in EXECUTION_PROPERTY, owned by a step. The three join columns
 * reuse the step's composite key columns as the foreign key, so each row points to one step.
 * StepEntity.addExecutionProperty sets the back-reference that fills these columns.
 */
package com.jaldeza.delivery.deployer.jpa.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name ="EXECUTION_PROPERTY")
public class ExecutionPropertyEntity {

	/**
	 * The persistence provider generates ids with the generator named here, which is backed by the
	 * SEQ_EXECUTION_PROPERTY sequence.
	 */
	@Id
	@Column(name = "ID", nullable = false, unique = true)
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "increment")
	@SequenceGenerator(name = "increment",sequenceName = "SEQ_EXECUTION_PROPERTY")
	private Long id;
	
	@Column(name = "PROPERTY_KEY", nullable = false)
	private String key;
	
	@Column(name = "PROPERTY_VALUE", nullable = false)
	private String value;

	@Column(name = "DATA_TYPE")
	private String dataType;
	
	@Column(name = "HAS_BINARY_ASSOCIATED", nullable = false)
	private Boolean hasBinaryAssociated;

	/**
	 * Unlike the pipeline and step links, these join columns are insertable, so this relation
	 * writes EXECUTION_ID, PIPELINE_ID and STEP_ID. Because optional is false, a property must
	 * have a step before it can be saved.
	 */
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name="EXECUTION_ID", referencedColumnName = "EXECUTION_ID"),
		@JoinColumn(name="PIPELINE_ID", referencedColumnName = "PIPELINE_ID"),
		@JoinColumn(name="STEP_ID", referencedColumnName = "STEP_ID")
	})
	private StepEntity stepEntity;

	public Long getPK() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String javaDataType) {
		this.dataType = javaDataType;
	}

	public boolean hasBinaryAssociated() {
		return hasBinaryAssociated;
	}

	public void setHasBinaryAssociated(boolean hasBinaryAssociated) {
		this.hasBinaryAssociated = hasBinaryAssociated;
	}

	public StepEntity getStepEntity() {
		return stepEntity;
	}

	public void setStepEntity(StepEntity stepEntity) {
		this.stepEntity = stepEntity;
	}
	
	@Override
	public String toString() {
		// Leaves out the id and the step link, so printing never loads the lazy step.
		return "ExecutionPropertyEntity [key = '" + key + "', value = '" + value + "', dataType = '" + dataType
				+ "', hasBinaryAssociated = '" + hasBinaryAssociated + "']";
	}
}
