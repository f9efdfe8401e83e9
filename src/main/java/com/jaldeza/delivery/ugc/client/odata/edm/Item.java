/*
 * Common read view extended by both Comment and Rating: a long id, the target item's namespace,
 * publication, id and type, two timestamps and the author.
 */
package com.jaldeza.delivery.ugc.client.odata.edm;

import com.jaldeza.odata.client.api.model.ODataIdAwareEntity;

import java.time.ZonedDateTime;

/**
 * Represents an item.
 */
public interface Item extends ODataIdAwareEntity {

    long getIdLong();

    int getNamespaceId();

    int getItemPublicationId();

    int getItemId();

    int getItemType();

    ZonedDateTime getCreationDate();

    ZonedDateTime getLastModifiedDate();

    User getUser();
}
