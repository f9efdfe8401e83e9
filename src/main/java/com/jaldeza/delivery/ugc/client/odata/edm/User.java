/*
 * Read view of a user as the OData model exposes it: name, email address and external id.
 */
package com.jaldeza.delivery.ugc.client.odata.edm;

import com.jaldeza.odata.client.api.model.ODataIdAwareEntity;

/**
 * Represents a User.
 */
public interface User extends ODataIdAwareEntity {

    String getName();

    String getEmailAddress();

    String getExternalId();
}
