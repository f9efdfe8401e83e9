/*
 * Binds the OData Rating entity to Java fields through the Edm annotations: the same item, date
 * and user properties as a comment, plus one integer rating value. The User navigation link is
 * stored as UserEdm and exposed through the User interface. Identity for equals and hashCode rests
 * on the numeric id alone.
 */
package com.jaldeza.delivery.ugc.client.odata.edm.impl;

import com.jaldeza.delivery.ugc.client.odata.edm.Rating;
import com.jaldeza.delivery.ugc.client.odata.edm.User;
import com.jaldeza.odata.api.edm.annotations.EdmEntity;
import com.jaldeza.odata.api.edm.annotations.EdmEntitySet;
import com.jaldeza.odata.api.edm.annotations.EdmNavigationProperty;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;

import java.time.ZonedDateTime;
import java.util.Objects;

@EdmEntity(namespace = "Telmerex.ContentDelivery", name = "Rating", key = "Id")
@EdmEntitySet(name = "Ratings")
public class RatingEdm implements Rating {

    @EdmProperty(name = "Id")
    private long id;

    @EdmProperty(name = "NamespaceId")
    private int namespaceId;

    @EdmProperty(name = "ItemPublicationId")
    private int itemPublicationId;

    @EdmProperty(name = "ItemId")
    private int itemId;

    @EdmProperty(name = "ItemType")
    private int itemType;

    @EdmProperty(name = "CreationDate")
    private ZonedDateTime creationDate;

    @EdmProperty(name = "LastModifiedDate")
    private ZonedDateTime lastModifiedDate;

    /**
     * Plain int as received or set; this class applies no range check to it.
     */
    @EdmProperty(name = "RatingValue")
    private int ratingValue;

    @EdmNavigationProperty(name = "User")
    private UserEdm user;

    // region Getters and setters
    public String getId() {
        // Decimal string of the long key, e.g. id 42 gives "42"; getIdLong returns the raw value.
        return Long.toString(id);
    }

    @Override
    public long getIdLong() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int getNamespaceId() {
        return namespaceId;
    }

    public void setNamespaceId(int namespaceId) {
        this.namespaceId = namespaceId;
    }

    @Override
    public int getItemPublicationId() {
        return itemPublicationId;
    }

    public void setItemPublicationId(int itemPublicationId) {
        this.itemPublicationId = itemPublicationId;
    }

    @Override
    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    @Override
    public ZonedDateTime getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(ZonedDateTime creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public ZonedDateTime getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(ZonedDateTime lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    @Override
    public int getRatingValue() {
        return ratingValue;
    }

    public void setRatingValue(int ratingValue) {
        this.ratingValue = ratingValue;
    }

    @Override
    public User getUser() {
        return user;
    }

    /**
     * Takes the concrete UserEdm, which getUser returns as User.
     */
    public void setUser(UserEdm user) {
        this.user = user;
    }
    // endregion

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact RatingEdm class, so a subclass instance never equals a plain one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RatingEdm ratingEdm = (RatingEdm) o;
        // Only ids are compared: ratings with id 3 but different values are equal, and two unset
        // ratings with the default id 0 are equal too.
        return id == ratingEdm.id;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals.
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Prints the user's id, or null when there is no user, rather than the whole user object.
        return "RatingEdm{" +
                "id=" + id +
                ", namespaceId=" + namespaceId +
                ", itemPublicationId=" + itemPublicationId +
                ", itemId=" + itemId +
                ", itemType=" + itemType +
                ", creationDate=" + creationDate +
                ", lastModifiedDate=" + lastModifiedDate +
                ", ratingValue=" + ratingValue +
                ", user=" + (user == null ? null : user.getId()) +
                '}';
    }
}
