/*
 * Spring Data repository for step rows keyed by the composite StepEntityPK; it adds one JPQL
 * lookup to the inherited CRUD methods.
 */
package com.jaldeza.delivery.deployer.jpa.dao;

import com.jaldeza.delivery.deployer.jpa.domain.StepEntity;
import com.jaldeza.delivery.deployer.jpa.domain.StepEntityPK;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Responsible for {@link StepEntity} persistence handling.
 *
 */
@Repository
public interface JPAStepDAO extends CrudRepository<StepEntity, StepEntityPK> {
    /**
     * Matches only the execution part of the embedded key, so it returns the steps of every
     * pipeline in that execution; an unknown id gives an empty list.
     */
    @Query("SELECT s FROM StepEntity s WHERE s.stepPK.executionId = :executionId")
    List<StepEntity> findStepByExecutionId(@Param("executionId") final String executionId);
}
