/*
 * Comment operations for user-generated content: fetch one comment, list or count comments flat or
 * threaded across all items, for one item URI, for one publication or below one comment id, and
 * post, edit or remove comments. Each list and count variant takes an optional CommentsFilter, and
 * fetchMeta asks for the comment's metadata entries to be loaded with it. Helpers read the
 * distinct values stored under a metadata key and look up users.
 */
package com.jaldeza.delivery.ugc.client.comment;

import com.jaldeza.delivery.ugc.client.odata.edm.Comment;
import com.jaldeza.delivery.ugc.client.odata.edm.User;
import com.jaldeza.web.ugc.Status;

import java.util.List;
import java.util.Map;

public interface UgcCommentApi {

    // CRUD
    Comment getCommentById(long commentId, boolean fetchMeta);

    List<Comment> retrieveFlatComments(CommentsFilter filter, boolean orderDescending, boolean fetchMeta);

    List<Comment> retrieveFlatComments(String itemUri, CommentsFilter filter, boolean orderDescending, boolean fetchMeta);

    List<Comment> retrieveFlatCommentsForPublication(long publicationId, CommentsFilter filter, boolean orderDescending, boolean fetchMeta);

    int countFlatComments(CommentsFilter filter);

    int countFlatComments(String itemUri, CommentsFilter filter);

    int countFlatCommentsForPublication(long publicationId, CommentsFilter filter);

    List<Comment> retrieveThreadedComments(CommentsFilter filter, boolean orderDescending, boolean fetchMeta);

    List<Comment> retrieveThreadedComments(String itemUri, CommentsFilter filter, boolean orderDescending, boolean fetchMeta);

    List<Comment> retrieveThreadedCommentsForPublication(long publicationId, CommentsFilter filter, boolean orderDescending, boolean fetchMeta);

    int countThreadedComments(CommentsFilter filter);

    int countThreadedComments(String itemUri, CommentsFilter filter);

    int countThreadedCommentsForPublication(long publicationId, CommentsFilter filter);


    /**
     * Takes a comment id where the other threaded listings take a URI or publication; the matching
     * count names the same value rootCommentId.
     */
    List<Comment> retrieveThreadedComments(long commentId, CommentsFilter filter, boolean orderDescending, boolean fetchMeta);

    int countThreadedComments(long rootCommentId, CommentsFilter filter);


    /**
     * In the default implementation a negative parentCommentId is stored as 0, which makes the
     * comment top-level.
     */
    Comment postComment(final String itemUri, final String userName, final String userEmail,
                        final String commentContent, final long parentCommentId, final Map<String, String> metadata);

    /**
     * In the default implementation a null newStatus becomes RESUBMITTED.
     */
    Comment editComment(final long commentId, final String newCommentContent, final Status newStatus, final Map<String, String> metadata);

    void removeComment(final long commentId);

    // helpers
    List<String> retrieveMetadataValues(String keyName);

    User getUserById(String userId);

    List<User> retrieveAllUsers();
}
