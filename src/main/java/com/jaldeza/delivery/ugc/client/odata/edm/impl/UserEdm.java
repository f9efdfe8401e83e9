/*
 * OData entity for a user of the UGC service, mapped by annotations to entity type User in the
 * Telmerex.ContentDelivery namespace and to entity set Users, with four string properties that
 * have matching getters and setters. Identity rests on the Id key alone: equals and hashCode
 * ignore name, email address and external id, while toString shows all four.
 */
package com.jaldeza.delivery.ugc.client.odata.edm.impl;

import com.jaldeza.delivery.ugc.client.odata.edm.User;
import com.jaldeza.odata.api.edm.annotations.EdmEntity;
import com.jaldeza.odata.api.edm.annotations.EdmEntitySet;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;

import java.util.Objects;

@EdmEntity(namespace = "Telmerex.ContentDelivery", name = "User", key = "Id")
@EdmEntitySet(name = "Users")
public class UserEdm implements User {

    @EdmProperty(name = "Id")
    private String id;

    @EdmProperty(name = "Name")
    private String name;

    @EdmProperty(name = "EmailAddress")
    private String emailAddress;

    @EdmProperty(name = "ExternalId")
    private String externalId;

    // region Getters and setters
    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
    // endregion

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserEdm userEdm = (UserEdm) o;
        // Two users are equal when their ids match, and this includes the case where both ids are
        // null, so users without an id compare equal to each other. The getClass check also keeps
        // a subclass instance from equalling a UserEdm.
        return Objects.equals(id, userEdm.id);
    }

    @Override
    public int hashCode() {
        // Hashes the id only, which matches equals, so users with the same id get the same hash
        // whatever their other fields hold.
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "UserEdm{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", emailAddress='" + emailAddress + '\'' +
                ", externalId='" + externalId + '\'' +
                '}';
    }
}
