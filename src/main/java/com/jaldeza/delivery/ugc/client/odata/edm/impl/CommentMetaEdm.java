/*
 * Binds the OData CommentMeta entity, one named value attached to a comment, to Java fields
 * through the Edm annotations. The owning comment appears both as the plain commentId and as the
 * nullable Comment navigation link, and the two are set separately. Equality combines id,
 * commentId and keyName but ignores keyValue.
 */
package com.jaldeza.delivery.ugc.client.odata.edm.impl;

import com.jaldeza.delivery.ugc.client.odata.edm.CommentMeta;
import com.jaldeza.odata.api.edm.annotations.EdmEntity;
import com.jaldeza.odata.api.edm.annotations.EdmEntitySet;
import com.jaldeza.odata.api.edm.annotations.EdmNavigationProperty;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;

import java.util.Objects;

@EdmEntity(namespace = "Telmerex.ContentDelivery", name = "CommentMeta", key = "Id")
@EdmEntitySet(name = "CommentMetas")
public class CommentMetaEdm implements CommentMeta {

    @EdmProperty(name = "Id")
    private long id;

    @EdmProperty(name = "CommentId")
    private long commentId;

    @EdmProperty(name = "KeyName")
    private String keyName;

    @EdmProperty(name = "KeyValue")
    private String keyValue;

    /**
     * Nullable link back to the owning comment; equals, hashCode and toString do not read it.
     */
    @EdmNavigationProperty(name = "Comment", nullable = true)
    private CommentEdm comment;

    public CommentMetaEdm() {
    }

    /**
     * Sets only name and value; id and commentId stay 0 until set, so two such objects with the
     * same key name are equal.
     */
    public CommentMetaEdm(String key, String value) {
        keyName = key;
        keyValue = value;
    }

    // region Getters and Setters
    @Override
    public long getIdLong() {
        return id;
    }

    /**
     * Decimal string of the long key, e.g. id 5 gives "5".
     */
    public String getId() {
        return Long.toString(id);
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    @Override
    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    @Override
    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public CommentEdm getComment() {
        return comment;
    }

    public void setComment(CommentEdm comment) {
        this.comment = comment;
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
        CommentMetaEdm that = (CommentMetaEdm) o;
        // keyValue is not compared: metas with the same id, comment id and key name but different
        // values are equal.
        return id == that.id &&
                commentId == that.commentId &&
                Objects.equals(keyName, that.keyName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, commentId, keyName);
    }

    @Override
    public String toString() {
        return "CommentMetaEdm{" +
                "id=" + id +
                ", commentId=" + commentId +
                ", keyName='" + keyName + '\'' +
                ", keyValue='" + keyValue + '\'' +
                '}';
    }
}
