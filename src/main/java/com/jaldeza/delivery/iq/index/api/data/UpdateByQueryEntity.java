package com.jaldeza.delivery.iq.index.api.data;

/**
 * Interface representing an update by query entity
 */
public interface UpdateByQueryEntity extends IndexEntity, Queryable {
}
