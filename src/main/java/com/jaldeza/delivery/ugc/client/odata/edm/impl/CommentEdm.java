/*
 * Binds the OData Comment entity to Java fields through the Edm annotations, whose names are the
 * OData property names. Scalar properties and the User and CommentMetas navigation links carry
 * annotations; parent and children carry none and are filled only through their setters, linked to
 * parentId only by whoever sets them. Metadata is offered as a flat key/value map rebuilt from the
 * CommentMetas set on every call. Identity for equals and hashCode rests on the numeric id alone.
 */
package com.jaldeza.delivery.ugc.client.odata.edm.impl;

import com.jaldeza.delivery.ugc.client.odata.edm.Comment;
import com.jaldeza.delivery.ugc.client.odata.edm.User;
import com.jaldeza.odata.api.edm.annotations.EdmEntity;
import com.jaldeza.odata.api.edm.annotations.EdmEntitySet;
import com.jaldeza.odata.api.edm.annotations.EdmNavigationProperty;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@EdmEntity(namespace = "Telmerex.ContentDelivery", name = "Comment", key = "Id")
@EdmEntitySet(name = "Comments")
public class CommentEdm implements Comment {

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

    @EdmProperty(name = "Content")
    private String content;

    @EdmProperty(name = "Moderator")
    private String moderator;

    @EdmProperty(name = "ModeratedDate")
    private ZonedDateTime moderatedDate;

    @EdmProperty(name = "Score")
    private int score;

    @EdmProperty(name = "Status")
    private int status;

    /**
     * Holds only the parent's numeric id; the parent object itself lives in the unannotated parent
     * field.
     */
    @EdmProperty(name = "ParentId")
    private long parentId;

    @EdmNavigationProperty(name = "User")
    private UserEdm user;

    /**
     * Marked nullable, so this can stay null when the link is absent; getMetadata treats null as
     * no metadata.
     */
    @EdmNavigationProperty(name = "CommentMetas", nullable = true)
    private Set<CommentMetaEdm> commentMetas;

    /**
     * Not computed from the children list; it holds whatever was received or passed to
     * setChildCount, so it can differ from children.size().
     */
    @EdmProperty(name = "ChildCount")
    private int childCount;

    // These fields don't have a one-to-one relationship to ODATA properties
    private Comment parent;

    /**
     * Starts as an empty mutable list, so getChildren returns a list unless setChildren was given
     * null; getChildren hands back this same list, so adding to it changes this comment.
     */
    private List<Comment> children = new ArrayList<>();

    // region Getters and setters
    public String getId() {
        // String form of the long key, e.g. id 42 gives "42"; getIdLong returns the same value
        // unformatted.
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
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String getModerator() {
        return moderator;
    }

    public void setModerator(String moderator) {
        this.moderator = moderator;
    }

    @Override
    public ZonedDateTime getModeratedDate() {
        return moderatedDate;
    }

    public void setModeratedDate(ZonedDateTime moderatedDate) {
        this.moderatedDate = moderatedDate;
    }

    @Override
    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    @Override
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public User getUser() {
        return user;
    }

    /**
     * Accepts only the concrete UserEdm, while getUser exposes it through the User interface.
     */
    public void setUser(UserEdm user) {
        this.user = user;
    }

    public Set<CommentMetaEdm> getCommentMetas() {
        return commentMetas;
    }

    public void setCommentMetas(Set<CommentMetaEdm> commentMetas) {
        this.commentMetas = commentMetas;
    }

    @Override
    public Comment getParent() {
        return parent;
    }

    public void setParent(Comment parent) {
        this.parent = parent;
    }

    @Override
    public List<Comment> getChildren() {
        return children;
    }

    /**
     * Stores the given list as is, replacing the default empty one.
     */
    public void setChildren(List<Comment> children) {
        this.children = children;
    }

    @Override
    public Map<String, String> getMetadata() {
        // A null set yields an immutable empty map; an empty set instead yields a new empty map
        // from the collector.
        if (getCommentMetas() == null) {
            return Collections.emptyMap();
        }
        // Builds a fresh map on each call: metas (color, red) and (tag, null) give {color=red,
        // tag=""}, since null values become empty strings; two metas sharing a key name make
        // Collectors.toMap throw IllegalStateException.
        return getCommentMetas().stream()
                .collect(Collectors.toMap(CommentMetaEdm::getKeyName, meta ->
                    meta.getKeyValue() != null ? meta.getKeyValue() : ""));
    }

    @Override
    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }
    // endregion

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact class, so a subclass instance with the same id is not equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CommentEdm that = (CommentEdm) o;
        // Compares ids only: two comments with id 7 but different content are equal, and two
        // instances that both keep the default id 0 are equal too.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone so it agrees with equals.
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Prints the user's id instead of the whole user, and the metas through their own
        // toString; parent and children are left out.
        return "CommentEdm{" +
                "id=" + id +
                ", namespaceId=" + namespaceId +
                ", itemPublicationId=" + itemPublicationId +
                ", itemId=" + itemId +
                ", itemType=" + itemType +
                ", creationDate=" + creationDate +
                ", lastModifiedDate=" + lastModifiedDate +
                ", content='" + content + '\'' +
                ", moderator='" + moderator + '\'' +
                ", moderatedDate=" + moderatedDate +
                ", score=" + score +
                ", status=" + status +
                ", parentId=" + parentId +
                ", childCount=" + childCount +
                ", user=" + (user == null ? null : user.getId()) +
                ", commentMetas=" + (commentMetas == null ? null : commentMetas) +
                '}';
    }
}
