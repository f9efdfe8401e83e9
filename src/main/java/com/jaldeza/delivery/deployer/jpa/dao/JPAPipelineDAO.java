package com.jaldeza.delivery.deployer.jpa.dao;

import com.jaldeza.delivery.deployer.jpa.domain.PipelineEntity;
import com.jaldeza.delivery.deployer.jpa.domain.PipelineEntityPK;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Responsible for {@link PipelineEntity} persistence handling.
 *
 */
@Repository
public interface JPAPipelineDAO extends CrudRepository<PipelineEntity, PipelineEntityPK> {
}
