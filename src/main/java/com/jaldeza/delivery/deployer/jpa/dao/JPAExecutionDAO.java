package com.jaldeza.delivery.deployer.jpa.dao;

import com.jaldeza.delivery.deployer.jpa.domain.ExecutionEntity;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * Responsible for {@link ExecutionEntity} persistence handling.
 *
 */
@Repository
public interface JPAExecutionDAO extends PagingAndSortingRepository<ExecutionEntity, String> {
}
