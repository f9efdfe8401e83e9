/*
 * Operations to vote a comment up or down by its numeric id.
 */
package com.jaldeza.delivery.ugc.client.comment;

public interface UgcVoteCommentApi {

    void voteCommentUp(long commentId);

    void voteCommentDown(long commentId);
}
