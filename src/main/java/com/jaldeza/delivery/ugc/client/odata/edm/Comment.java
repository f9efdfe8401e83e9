/*
 * Read view of a comment: content, moderation, score and status on top of the common Item fields,
 * plus its parent, children and key/value metadata.
 */
package com.jaldeza.delivery.ugc.client.odata.edm;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

/**
 * Represents a comment.
 */
public interface Comment extends Item {

    String getContent();

    String getModerator();

    ZonedDateTime getModeratedDate();

    int getScore();

    int getStatus();

    Comment getParent();

    List<Comment> getChildren();

    Map<String, String> getMetadata();

    int getChildCount();
}
