/*
 * Read view of one key/value metadata entry that belongs to a comment through its comment id.
 */
package com.jaldeza.delivery.ugc.client.odata.edm;

import com.jaldeza.odata.client.api.model.ODataIdAwareEntity;

public interface CommentMeta extends ODataIdAwareEntity {

    long getIdLong();

    long getCommentId();

    String getKeyName();

    String getKeyValue();
}
