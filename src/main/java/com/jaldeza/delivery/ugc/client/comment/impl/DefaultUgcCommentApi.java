/*
 * Implements the comment API by turning each call into an OData V2 query or entity and handing it
 * to the shared client from UgcClientProvider. Every list and count method follows one path:
 * normalize the filter with getCommentsFilter, build the filter string with the matching
 * RequestFilterUtils method, then run executeCommentsEntityQuery or executeCommentsCountQuery,
 * which add ordering, paging, threading and metadata parameters through buildAdditionalParameters.
 * Threaded lists come back flat from the client and are assembled into trees by
 * resolveCommentsChildren. Writes build CommentEdm objects holding only the fields they set, and
 * new comments take the user id from the current request's claim store.
 */
package com.jaldeza.delivery.ugc.client.comment.impl;

import com.google.gson.Gson;
import com.jaldeza.delivery.ugc.client.UgcClientApi;
import com.jaldeza.delivery.ugc.client.comment.CommentsFilter;
import com.jaldeza.delivery.ugc.client.comment.UgcCommentApi;
import com.jaldeza.delivery.ugc.client.configuration.ClaimConstants;
import com.jaldeza.delivery.ugc.client.impl.UgcClientProvider;
import com.jaldeza.delivery.ugc.client.odata.edm.Comment;
import com.jaldeza.delivery.ugc.client.odata.edm.CommentMeta;
import com.jaldeza.delivery.ugc.client.odata.edm.Item;
import com.jaldeza.delivery.ugc.client.odata.edm.User;
import com.jaldeza.delivery.ugc.client.odata.edm.impl.CommentEdm;
import com.jaldeza.delivery.ugc.client.odata.edm.impl.CommentMetaEdm;
import com.jaldeza.delivery.ugc.client.odata.edm.impl.UserEdm;
import com.jaldeza.odata.client.api.ODataClientQuery;
import com.jaldeza.web.content.client.impl.ODataV2ClientQuery;
import com.jaldeza.web.ugc.Status;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.web.WebContext;
import com.telmerex.util.CMURI;
import com.telmerex.util.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultUgcCommentApi implements UgcCommentApi {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultUgcCommentApi.class);
    /**
     * Gson instances are thread-safe, so one static instance serializes the metadata filters for
     * all calls.
     */
    private static final Gson GSON = new Gson();

    /**
     * Content is checked first, so empty content fails before the URI is parsed or the claim store
     * is read; that IllegalArgumentException escapes as is, since only ParseException is caught
     * below. The new comment gets SUBMITTED status and the user id from the claim store, which is
     * null when there is no claim store.
     */
    @Override
    public Comment postComment(final String itemUri, final String username, final String email,
                               final String commentContent, final long parentCommentId, final Map<String, String> metadata) {
        try {
            if (StringUtils.isEmpty(commentContent)) {
                LOG.error("Null or empty comment content sent for item {}", itemUri);
                throw new IllegalArgumentException("Comment content should not be null or empty.");
            }

            String userId = getUserId();

            UserEdm user = new UserEdm();
            user.setId(userId);
            user.setName(username);
            user.setEmailAddress(email);

            // CMURI parsing can throw ParseException, rethrown below as IllegalArgumentException;
            // publication id, item id and item type all come from this one URI.
            CMURI cmUri = new CMURI(itemUri);
            CommentEdm comment = new CommentEdm();
            comment.setItemPublicationId(cmUri.getPublicationId());
            comment.setItemId(cmUri.getItemId());
            comment.setItemType(cmUri.getItemType());
            comment.setContent(commentContent);
            comment.setUser(user);
            comment.setStatus(Status.SUBMITTED.getStatusId());
            // Negative parent ids are clamped to 0, e.g. -1 becomes 0, which
            // resolveCommentsChildren treats as a root because it only links parents with id 1 or
            // higher.
            comment.setParentId(parentCommentId < 0 ? 0 : parentCommentId);

            fillCommentMeta(metadata, comment);

            return (Comment) getUgcClient().createEntity(comment);

        } catch (ParseException e) {
            LOG.error("Unable to parse itemUri: " + itemUri, e);
            throw new IllegalArgumentException("Unable to parse itemUri: " + itemUri, e);
        }
    }

    /**
     * Sends a CommentEdm carrying only the id, new content, status and any metadata; the user,
     * item and parent fields are never set here.
     */
    @Override
    public Comment editComment(final long editCommentId, final String newCommentContent,
                               final Status status, final Map<String, String> metadata) {
        CommentEdm comment = new CommentEdm();
        comment.setId(editCommentId);
        comment.setContent(newCommentContent);
        comment.setStatus(status == null ? Status.RESUBMITTED.getStatusId() : status.getStatusId());

        fillCommentMeta(metadata, comment);

        return (Comment) getUgcClient().updateEntity(comment);
    }

    /**
     * A null or empty map leaves the comment's metas unset. Otherwise keys and values are both
     * normalized, entries whose key normalizes to empty are dropped, and the rest are gathered
     * into a Set, so metas equal under CommentMetaEdm equality collapse into one.
     */
    private static void fillCommentMeta(final Map<String, String> metadata, final CommentEdm comment) {
        if (metadata != null && !metadata.isEmpty()) {
            Set<CommentMetaEdm> metas = metadata.entrySet()
                    .stream()
                    .filter(e -> !StringUtils.isEmpty(StringUtils.normalizeString(e.getKey())))
                    .map(e -> new CommentMetaEdm(StringUtils.normalizeString(e.getKey()), StringUtils.normalizeString(e.getValue())))
                    .collect(Collectors.toSet());

            comment.setCommentMetas(metas);
        }
    }

    /**
     * Removal needs only the id, so a bare CommentEdm with just the id set is passed to the
     * client.
     */
    @Override
    public void removeComment(long commentId) {
        CommentEdm comment = new CommentEdm();
        comment.setId(commentId);
        getUgcClient().removeEntity(comment);
    }

    /**
     * Looks the comment up by its Id key, always expanding User and adding CommentMetas only when
     * fetchMeta is true.
     */
    @Override
    public Comment getCommentById(final long commentId, boolean fetchMeta) {
        ODataV2ClientQuery.Builder builder = new ODataV2ClientQuery.Builder()
                .withEntityType(CommentEdm.class)
                .withEntityParameterMap("Id", String.valueOf(commentId))
                .withExpandParameters("User");

        if (fetchMeta) {
            builder.withExpandParameters("CommentMetas");
        }

        return (Comment) getUgcClient().getEntity(builder.build());
    }

    /**
     * Flat listing: isThreaded false means $threaded=false is sent and no tree is built from the
     * result.
     */
    @Override
    public List<Comment> retrieveFlatComments(final CommentsFilter filter, final boolean orderDescending, final boolean fetchMeta) {
        SimpleCommentsFilter commentsFilter = getCommentsFilter(filter);
        String requestFilter = RequestFilterUtils.buildRequestFilters(commentsFilter);
        return executeCommentsEntityQuery(requestFilter, commentsFilter, orderDescending, fetchMeta, false);
    }

    @Override
    public List<Comment> retrieveFlatCommentsForPublication(final long publicationId, final CommentsFilter filter,
                                                            final boolean orderDescending, final boolean fetchMeta) {
        SimpleCommentsFilter commentsFilter = getCommentsFilter(filter);
        String requestFilter = RequestFilterUtils.buildRequestFiltersForPublication(publicationId, commentsFilter);
        return executeCommentsEntityQuery(requestFilter, commentsFilter, orderDescending, fetchMeta, false);
    }

    /**
     * Item URI variants can fail on input: buildRequestFiltersForItem parses the URI, and its
     * ParseException becomes IllegalArgumentException, as in each other URI variant.
     */
    @Override
    public List<Comment> retrieveFlatComments(final String itemUri, final CommentsFilter filter,
                                              final boolean orderDescending, final boolean fetchMeta) {
        SimpleCommentsFilter commentsFilter = getCommentsFilter(filter);
        try {
            String requestFilter = RequestFilterUtils.buildRequestFiltersForItem(itemUri, commentsFilter);
            return executeCommentsEntityQuery(requestFilter, commentsFilter, orderDescending, fetchMeta, false);
        } catch (ParseException e) {
            LOG.error("Unable to parse itemUri: " + itemUri, e);
            throw new IllegalArgumentException("Unable to parse itemUri: " + itemUri, e);
        }
    }

    /**
     * Counts use the same filter string as the matching listing but send no ordering or paging.
     */
    @Override
    public int countFlatComments(final CommentsFilter filter) {
        SimpleCommentsFilter commentsFilter = getCommentsFilter(filter);
        String requestFilter = RequestFilterUtils.buildRequestFilters(commentsFilter);
        return executeCommentsCountQuery(requestFilter, commentsFilter, false);
    }

    @Override
    public int countFlatCommentsForPublication(final long publicationId, final CommentsFilter filter) {
        SimpleCommentsFilter commentsFilter = getCommentsFilter(filter);
        String requestFilter = RequestFilterUtils.buildRequestFiltersForPublication(publicationId, commentsFilter);
        return executeCommentsCountQuery(requestFilter, commentsFilter, false);
    }

    @Override
    public int countFlatComments(final String itemUri, final CommentsFilter filter) {
        SimpleCommentsFilter commentsFilter = getCommentsFilter(filter);
        try {
            String requestFilter = RequestFilterUtils.buildRequestFiltersForItem(itemUri, commentsFilter);
            return executeCommentsCountQuery(requestFilter, commentsFilter, false);
        } catch (ParseException e) {
            LOG.error("Unable to parse itemUri: " + itemUri, e);
            throw new IllegalArgumentException("Unable to parse itemUri: " + itemUri, e);
        }
    }


    /**
     * Threaded variants pass isThreaded true, which sends $depth from the filter and returns only
     * roots with their children attached.
     */
    @Override
    public List<Comment> retrieveThreadedComments(final CommentsFilter filter, final boolean orderDescending, final boolean fetchMeta) {
        SimpleCommentsFilter commentsFilter = getCommentsFilter(filter);
        String requestFilter = RequestFilterUtils.buildRequestFilters(commentsFilter);
        return executeCommentsEntityQuery(requestFilter, commentsFilter, orderDescending, fetchMeta, true);
    }

    @Override
    public List<Comment> retrieveThreadedCommentsForPublication(final long publicationId, final CommentsFilter filter,
                                                                final boolean orderDescending, final boolean fetchMeta) {
        SimpleCommentsFilter commentsFilter = getCommentsFilter(filter);
        String requestFilter = RequestFilterUtils.buildRequestFiltersForPublication(publicationId, commentsFilter);
        return executeCommentsEntityQuery(requestFilter, commentsFilter, orderDescending, fetchMeta, true);
    }

    @Override
    public List<Comment> retrieveThreadedComments(final String itemUri, final CommentsFilter filter,
                                                  final boolean orderDescending, final boolean fetchMeta) {
        SimpleCommentsFilter commentsFilter = getCommentsFilter(filter);
        try {
            String requestFilter = RequestFilterUtils.buildRequestFiltersForItem(itemUri, commentsFilter);
            return executeCommentsEntityQuery(requestFilter, commentsFilter, orderDescending, fetchMeta, true);
        } catch (ParseException e) {
            LOG.error("Unable to parse itemUri: " + itemUri, e);
            throw new IllegalArgumentException("Unable to parse itemUri: " + itemUri, e);
        }
    }

    @Override
    public int countThreadedComments(final CommentsFilter filter) {
        SimpleCommentsFilter commentsFilter = getCommentsFilter(filter);
        String requestFilter = RequestFilterUtils.buildRequestFilters(commentsFilter);
        return executeCommentsCountQuery(requestFilter, commentsFilter, true);
    }

    @Override
    public int countThreadedCommentsForPublication(final long publicationId, final CommentsFilter filter) {
        SimpleCommentsFilter commentsFilter = getCommentsFilter(filter);
        String requestFilter = RequestFilterUtils.buildRequestFiltersForPublication(publicationId, commentsFilter);
        return executeCommentsCountQuery(requestFilter, commentsFilter, true);
    }

    @Override
    public int countThreadedComments(final String itemUri, final CommentsFilter filter) {
        SimpleCommentsFilter commentsFilter = getCommentsFilter(filter);
        try {
            String requestFilter = RequestFilterUtils.buildRequestFiltersForItem(itemUri, commentsFilter);
            return executeCommentsCountQuery(requestFilter, commentsFilter, true);
        } catch (ParseException e) {
            LOG.error("Unable to parse itemUri: " + itemUri, e);
            throw new IllegalArgumentException("Unable to parse itemUri: " + itemUri, e);
        }
    }

    /**
     * Lists the thread reached from the given comment id, filtered through
     * buildRequestFiltersForComment; the roots returned are those whose parent is not in the
     * result.
     */
    @Override
    public List<Comment> retrieveThreadedComments(final long commentId, final CommentsFilter filter,
                                                  final boolean orderDescending, final boolean fetchMeta) {
        SimpleCommentsFilter commentsFilter = getCommentsFilter(filter);
        String requestFilter = RequestFilterUtils.buildRequestFiltersForComment(commentId, commentsFilter);
        return executeCommentsEntityQuery(requestFilter, commentsFilter, orderDescending, fetchMeta, true);
    }

    @Override
    public int countThreadedComments(final long commentId, final CommentsFilter filter) {
        SimpleCommentsFilter commentsFilter = getCommentsFilter(filter);
        String requestFilter = RequestFilterUtils.buildRequestFiltersForComment(commentId, commentsFilter);
        return executeCommentsCountQuery(requestFilter, commentsFilter, true);
    }

    // helpers
    @Override
    public List<String> retrieveMetadataValues(String keyName) {
        // A key that normalizes to empty returns an empty list without any query.
        final String keyNameParam = StringUtils.normalizeString(keyName);
        if (StringUtils.isEmpty(keyNameParam)) {
            return Collections.emptyList();
        }
        // Single quotes are doubled to form an OData string literal, e.g. a'b becomes 'a''b'.
        ODataV2ClientQuery.Builder builder = new ODataV2ClientQuery.Builder()
                .withEntityType(CommentMetaEdm.class)
                .withFilteringParameter(RequestFilterUtils.buildRequestFiltersForMetaKey("'" + keyNameParam.replace("'", "''") + "'"));
        Map<String, String> additionalParameters = new HashMap<>();
        // $distinct=true asks for each value once; each returned meta is then reduced to its
        // getKeyValue result.
        additionalParameters.put("$distinct", Boolean.TRUE.toString());

        ODataClientQuery query = builder.addQueryParameters(additionalParameters)
                .build();
        List<CommentMeta> entities = (List<CommentMeta>) getUgcClient().getEntities(query);

        return entities.stream()
                .map(e -> e.getKeyValue())
                .collect(Collectors.toList());
    }

    /**
     * Returns null without a query when the id normalizes to empty; otherwise fetches by the Id
     * key using the normalized id.
     */
    @Override
    public User getUserById(String userId) {
        final String userIdParam = StringUtils.normalizeString(userId);
        if (StringUtils.isEmpty(userIdParam)) {
            return null;
        }

        ODataV2ClientQuery.Builder builder = new ODataV2ClientQuery.Builder()
                .withEntityType(UserEdm.class)
                .withEntityParameterMap("Id", userIdParam);

        return (User) getUgcClient().getEntity(builder.build());
    }

    /**
     * No filter is applied, and $top and $skip are both sent as -1.
     */
    @Override
    public List<User> retrieveAllUsers() {
        Map<String, String> additionalParameters = new HashMap<>();
        additionalParameters.put("$top", "-1");
        additionalParameters.put("$skip", "-1");
        ODataV2ClientQuery.Builder builder = new ODataV2ClientQuery.Builder()
                .withEntityType(UserEdm.class)
                .addQueryParameters(additionalParameters);

        return (List<User>) getUgcClient().getEntities(builder.build());
    }


    /**
     * requestFilter becomes the query filter, User is always expanded and CommentMetas only with
     * fetchMeta, and order, paging and thread parameters come from buildAdditionalParameters. The
     * client's untyped list is cast unchecked to List<Comment>, and threaded results are then
     * folded into root comments with their children attached.
     */
    private List<Comment> executeCommentsEntityQuery(final String requestFilter, SimpleCommentsFilter filter,
                                                     final boolean orderDescending, final boolean fetchMeta, final boolean isThreaded) {
        ODataV2ClientQuery.Builder builder = new ODataV2ClientQuery.Builder()
                .withEntityType(CommentEdm.class)
                .withFilteringParameter(requestFilter)
                .withExpandParameters("User");

        if (fetchMeta) {
            builder.withExpandParameters("CommentMetas");
        }

        Map<String, String> parameters = buildAdditionalParameters(filter, orderDescending, isThreaded, false);

        ODataClientQuery query = builder.addQueryParameters(parameters)
                .build();

        List<Comment> rawComments = (List<Comment>) getUgcClient().getEntities(query);
        return isThreaded ? resolveCommentsChildren(rawComments) : rawComments;
    }

    /**
     * Runs the filter as a count query with no ordering or paging. User is expanded only when the
     * filter names a user id.
     */
    private int executeCommentsCountQuery(final String requestFilter, SimpleCommentsFilter filter, final boolean isThreaded) {
        ODataV2ClientQuery.Builder builder = new ODataV2ClientQuery.Builder()
                .withEntityType(CommentEdm.class)
                .withFilteringParameter(requestFilter)
                .withCountQuery(true);

        if (filter.getUserId() != null) {
            builder.withExpandParameters("User");
        }

        Map<String, String> parameters = buildAdditionalParameters(filter, false, isThreaded, true);

        ODataClientQuery query = builder.addQueryParameters(parameters)
                .build();

        Object entity = getUgcClient().getEntity(query);
        // The cast unboxes an Integer, so any other result type throws ClassCastException; a null
        // result becomes -1.
        return entity != null ? (int) entity : -1;
    }

    /**
     * Turns a flat list into trees in one pass over an id map. A comment whose parentId is 1 or
     * more and present in the list is appended to that parent's children and gets its parent link
     * if it has none; every other comment is a root. Example: ids 1 (parent 0), 2 (parent 1), 3
     * (parent 9, absent) yield roots [1, 3] with 2 under 1. Roots keep the input order, so the
     * query's CreationDate ordering carries over.
     */
    private static List<Comment> resolveCommentsChildren(final List<Comment> rawComments) {
        // Collectors.toMap without a merge function throws IllegalStateException if two comments
        // share an id.
        Map<Long, Comment> rawCommentsMap = rawComments.stream()
                .collect(Collectors.toMap(Item::getIdLong, c -> c));

        List<Comment> resultComments = new ArrayList<>();
        rawComments.forEach(comment -> {
            // Each element is cast to CommentEdm to read its parent id.
            if (((CommentEdm) comment).getParentId() >= 1
                    && rawCommentsMap.containsKey(((CommentEdm) comment).getParentId())) {
                Comment parentComment = rawCommentsMap.get(((CommentEdm) comment).getParentId());
                parentComment.getChildren().add(comment);
                if (comment.getParent() == null) {
                    ((CommentEdm) comment).setParent(parentComment);
                }
            } else {
                resultComments.add(comment);
            }
        });

        return resultComments;
    }

    /**
     * For listings, adds $orderby on CreationDate plus $top and $skip, each only when its value is
     * -1 or larger, so top 10 sends $top=10 while top -2 sends nothing. Counts skip all three.
     * $depth is added only for threaded queries, $threaded is always present, and a non-empty meta
     * key/value map is sent as JSON in $metaValues, e.g. {"color":"red"}.
     */
    private static Map<String, String> buildAdditionalParameters(SimpleCommentsFilter filter, final boolean orderDescending,
                                                                 final boolean isThreaded, final boolean isCount) {
        Map<String, String> additionalParameters = new HashMap<>();
        if (!isCount) {

            additionalParameters.put("$orderby", "CreationDate " + (orderDescending ? "DESC" : "ASC"));
            if (filter.getTop() >= -1) {
                additionalParameters.put("$top", Integer.toString(filter.getTop()));
            }
            if (filter.getSkip() >= -1) {
                additionalParameters.put("$skip", Integer.toString(filter.getSkip()));
            }
        }

        if (isThreaded) {
            additionalParameters.put("$depth", Integer.toString(filter.getDepth()));
        }
        additionalParameters.put("$threaded", Boolean.toString(isThreaded));

        Map<String, String> metaKeyValues = filter.getMetaKeyValues();
        if (metaKeyValues.size() > 0) {
            String filterJson = GSON.toJson(metaKeyValues);
            additionalParameters.put("$metaValues", filterJson);
        }

        return additionalParameters;
    }

    /**
     * A null filter becomes a default SimpleCommentsFilter; any other CommentsFilter is cast, so
     * an implementation other than SimpleCommentsFilter throws ClassCastException.
     */
    private SimpleCommentsFilter getCommentsFilter(final CommentsFilter filter) {
        SimpleCommentsFilter commentsFilter;
        if (filter == null) {
            commentsFilter = new SimpleCommentsFilter();
        } else {
            commentsFilter = (SimpleCommentsFilter) filter;
        }
        return commentsFilter;
    }

    /**
     * Reads the user claim as a String from the current request's claim store, or returns null
     * when there is no store.
     */
    private static String getUserId() {
        ClaimStore currentStore = WebContext.getCurrentClaimStore();
        return currentStore != null ? currentStore.get(ClaimConstants.USER_CLAIM, String.class) : null;
    }

    /**
     * Package-private, and resolved through the UgcClientProvider singleton on every call rather
     * than held in a field.
     */
    UgcClientApi getUgcClient() {
        return UgcClientProvider.INSTANCE.getUgcClient();
    }

}
