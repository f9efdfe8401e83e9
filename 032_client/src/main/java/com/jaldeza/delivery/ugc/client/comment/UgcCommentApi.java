package com.jaldeza.delivery.ugc.client.comment;

import com.jaldeza.delivery.ugc.client.odata.edm.Comment;
import com.jaldeza.web.ugc.Status;

import java.util.List;
import java.util.Map;

/**
 * UGC Comment API provides single point to get access to comments.
 */
public interface UgcCommentApi {
    /**
     * Returns a non-threaded list of comments for specified page item.
     *
     * @param itemUri        itemUri tag URI of the page item.
     * @param statusesFilter filter of the comment statuses.
     * @param orderDescending Wherever comments should be ordered in descending order by creation date
     * @param top the maximum number of Comments to return.
     * @param skip the number of results to skip from the beginning of the list
     * @param fetchMeta also fetches comment metadata if true
     * @return flat list comments that matches statuses filter for specified page item.
     */
    List<Comment> retrieveFlatComments(String itemUri, List<Status> statusesFilter, boolean orderDescending, int top, int skip, boolean fetchMeta);

    /**
     * Returns threaded list of comments for specified page item and provided parameters.
     *
     * @param itemUri        itemUri tag URI of the page item.
     * @param orderDescending Wherever comments should be ordered in descending order by creation date
     * @param top             the maximum number of Comments to return.
     * @param skip            the number of results to skip from the beginning of the list
     * @param depth           how many levels to expand
     * @param fetchMeta       also fetches comment metadata if true
     * @return threaded list of comments for specified page item.
     */
    List<Comment> retrieveThreadedComments(String itemUri, boolean orderDescending, int top, int skip, int depth, boolean fetchMeta);

    /**
     * Returns threaded list of comments replying to the given comment.
     *
     * @param commentId       commentId of the base comment
     * @param orderDescending Wherever comments should be ordered in descending order by creation date
     * @param top             the maximum number of comments to return.
     * @param skip            the number of results to skip from the beginning of the list
     * @param depth           how many levels to expand
     * @param fetchMeta       also fetches comment metadata if true
     * @return threaded list of comments whose parent is the given comment.
     */
    List<Comment> retrieveThreadedComments(long commentId, boolean orderDescending, int top, int skip, int depth, boolean fetchMeta);

    /**
     * Posts comment on specified page item.
     *
     * @param itemUri        itemUri tag URI of the page item.
     * @param username       name of the user which posts comment.
     * @param email          e-mail of the user which posts comment.
     * @param commentContent comment text.
     * @param parentId       parentId of comment which the new comment is reply to.
     * @param metadata       additional metadata as key-value pairs
     * @return inserted {@link Comment}
     */
    Comment postComment(String itemUri, String username, String email, String commentContent, long parentId, Map<String, String> metadata);

    /**
     * Edits comment by specified id with new content.
     *
     * @param editCommentId   commentId.
     * @param newCommentContent new content in comment.
     * @param newState        new state for comment, RESUBMITTED if null.
     * @param metadata        additional metadata as key-value pairs
     * @return updated {@link Comment}
     */
    Comment editComment(long editCommentId, String newCommentContent, Status newState, Map<String, String> metadata);

    /**
     * Removes comment.
     *
     * @param commentId commentId.
     */
    void removeComment(long commentId);
}
