/*
 * Turns comment requests into OData entity calls against the UGC client. Writes build a CommentEdm
 * from the current user's id in the ambient claim store, the item coordinates parsed from a tag
 * URI, a status and optional metadata, then hand it to create, update or remove. Reads build a
 * filter string and query parameters and fetch CommentEdm entities with User expanded; threaded
 * reads then link children to parents in memory. The client is looked up from UgcClientProvider on
 * every call, and item URI parse failures become null for posts and an empty list for reads.
 */
package com.jaldeza.delivery.ugc.client.comment.impl;

import com.jaldeza.delivery.ugc.client.UgcClientApi;
import com.jaldeza.delivery.ugc.client.comment.UgcCommentApi;
import com.jaldeza.delivery.ugc.client.configuration.ClaimConstants;
import com.jaldeza.delivery.ugc.client.impl.UgcClientProvider;
import com.jaldeza.delivery.ugc.client.odata.edm.Comment;
import com.jaldeza.delivery.ugc.client.odata.edm.Item;
import com.jaldeza.delivery.ugc.client.odata.edm.impl.CommentEdm;
import com.jaldeza.delivery.ugc.client.odata.edm.impl.CommentMetaEdm;
import com.jaldeza.delivery.ugc.client.odata.edm.impl.UserEdm;
import com.jaldeza.odata.client.api.ODataClientQuery;
import com.jaldeza.web.api.dynamic.FilterQueryStringParameter;
import com.jaldeza.web.content.client.filter.FilterUtil;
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

/**
 * Default UGC API implementation.
 */
public class DefaultUgcCommentApi implements UgcCommentApi {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultUgcCommentApi.class);

    // region CRUD methods
    @Override
    public Comment postComment(String itemUri, String username, String email, String commentContent, long parentCommentId, Map<String, String> metadata) {
        // Only the ParseException from CMURI is caught; the IllegalArgumentException for empty
        // content and any failure from the client call reach the caller.
        try {
            if (StringUtils.isEmpty(commentContent)) {
                LOG.error("Null or empty comment content sent for item {}", itemUri);
                throw new IllegalArgumentException("Comment content should not be null or empty.");
            }
            // The id comes from the claim store, not from the arguments, and is null when no claim
            // store is present; username and email are used as given.
            String userId = getUserId();
            UserEdm user = new UserEdm();
            user.setId(userId);
            user.setName(username);
            user.setEmailAddress(email);

            // Publication id, item id and item type of the commented item all come from the parsed
            // URI; a malformed URI ends in the catch below with a null result.
            CMURI cmUri = new CMURI(itemUri);
            CommentEdm comment = new CommentEdm();
            comment.setItemPublicationId(cmUri.getPublicationId());
            comment.setItemId(cmUri.getItemId());
            comment.setItemType(cmUri.getItemType());
            comment.setContent(commentContent);
            comment.setUser(user);
            // New comments always start as SUBMITTED, whatever the caller passes.
            comment.setStatus(Status.SUBMITTED.getStatusId());
            // Negative parent ids are stored as 0, so -5 becomes 0 and the comment is posted with
            // no reply link; 0 and positive ids pass through unchanged.
            comment.setParentId(parentCommentId < 0 ? 0L : parentCommentId);
            fillCommentMeta(metadata, comment);

            // The cast relies on the client returning a Comment for a CommentEdm create.
            return (Comment) getUgcClient().createEntity(comment);
        } catch (ParseException e) {
            LOG.error("Unable to parse itemUri: " + itemUri, e);
            return null;
        }
    }

    /**
     * Sends only id, content, user, status and metas, and content is not checked here as it is in
     * postComment. A null status becomes RESUBMITTED, so an edit without a status marks the
     * comment RESUBMITTED.
     */
    @Override
    public Comment editComment(long editCommentId, String newCommentContent, Status status, Map<String, String> metadata) {
        UserEdm user = new UserEdm();
        // The user id again comes from the claim store and may be null.
        user.setId(getUserId());

        CommentEdm comment = new CommentEdm();
        comment.setId(editCommentId);
        comment.setContent(newCommentContent);
        comment.setUser(user);
        comment.setStatus(status == null ? Status.RESUBMITTED.getStatusId() : status.getStatusId());
        fillCommentMeta(metadata, comment);

        return (Comment) getUgcClient().updateEntity(comment);
    }

    /**
     * The entity carries only the id; no other field is set before removeEntity.
     */
    @Override
    public void removeComment(long commentId) {
        CommentEdm comment = new CommentEdm();
        comment.setId(commentId);
        getUgcClient().removeEntity(comment);
    }

    /**
     * Null or empty metadata leaves the comment's metas unset rather than clearing them; otherwise
     * each entry becomes one CommentMetaEdm, gathered into a Set.
     */
    private static void fillCommentMeta(Map<String, String> metadata, CommentEdm comment) {
        if (metadata != null && !metadata.isEmpty()) {
            Set<CommentMetaEdm> metas = metadata.entrySet().stream()
                    .map(entry -> new CommentMetaEdm(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toSet());
            comment.setCommentMetas(metas);
        }
    }
    // endregion

    @Override
    public List<Comment> retrieveFlatComments(String itemUri, List<Status> statusesFilter, boolean orderDescending, int top, int skip, boolean fetchMeta) {
        // A null statuses list is treated as empty, which adds no status clause. The flat read
        // always sends $threaded=false and $depth=0.
        try {
            FilterQueryStringParameter requestFilter = buildRequestFilters(itemUri, statusesFilter != null ? statusesFilter : Collections.emptyList());
            String filters = requestFilter.build();
            return retrieveComments(filters, orderDescending, top, skip, false, 0, fetchMeta);
        } catch (ParseException e) {
            LOG.error("Unable to parse itemUri: " + itemUri, e);
            return Collections.emptyList();
        }
    }

    /**
     * Applies no status filter and returns only the roots of the fetched page, with replies linked
     * beneath them; a bad itemUri yields an empty list.
     */
    @Override
    public List<Comment> retrieveThreadedComments(String itemUri, boolean orderDescending, int top, int skip, int depth, boolean fetchMeta) {
        try {
            FilterQueryStringParameter requestFilter = buildRequestFilters(itemUri, Collections.emptyList());
            String filters = requestFilter.build();
            return retrieveComments(filters, orderDescending, top, skip, true, depth, fetchMeta);
        } catch (ParseException e) {
            LOG.error("Unable to parse itemUri: " + itemUri, e);
            return Collections.emptyList();
        }
    }

    /**
     * Filters on ParentId equal to commentId instead of on the item, and parses no URI, so there
     * is no ParseException path. The base comment is not in the fetched list, so each direct reply
     * ends up as a root in the result.
     */
    @Override
    public List<Comment> retrieveThreadedComments(long commentId, boolean orderDescending, int top, int skip, int depth, boolean fetchMeta) {
        FilterQueryStringParameter filter = FilterUtil.eq(FilterUtil.asStringFP("ParentId"), FilterUtil.asLongFP(commentId));
        return retrieveComments(filter.build(), orderDescending, top, skip, true, depth, fetchMeta);
    }

    /**
     * Shared by all three reads. User is always expanded, CommentMetas only when fetchMeta is
     * true, and paging, order and threading go in as extra query parameters. The unchecked cast
     * assumes the client returns Comment instances.
     */
    private List<Comment> retrieveComments(String requestFilter, boolean orderDescending, int top, int skip, boolean isThreaded, int depth, boolean fetchMeta) {
        Map<String, String> additionalParameters = buildAdditionalParameters(orderDescending, top, skip, isThreaded, depth, fetchMeta);
        ODataV2ClientQuery.Builder builder = new ODataV2ClientQuery.Builder()
                .withEntityType(CommentEdm.class)
                .withFilteringParameter(requestFilter)
                .withExpandParameters("User");
        if (fetchMeta) {
            builder.withExpandParameters("CommentMetas");
        }
        ODataClientQuery query = builder
                .addQueryParameters(additionalParameters)
                .build();
        List<Comment> rawComments = (List<Comment>) getUgcClient().getEntities(query);

        // Flat reads return the server list unchanged; threaded ones are rebuilt into a list of
        // roots.
        return isThreaded ? resolveCommentsChildren(rawComments) : rawComments;
    }

    // Attaches each comment to its parent when the parent is in the list; the rest are returned as roots.
    private static List<Comment> resolveCommentsChildren(List<Comment> rawComments) {
        // Collectors.toMap throws IllegalStateException if two comments share an id.
        Map<Long, Comment> rawCommentsMap = rawComments.stream().collect(Collectors.toMap(Item::getIdLong, c -> c));
        List<Comment> resultComments = new ArrayList<>();

        rawComments.forEach(comment -> {
            // A comment is nested only when its ParentId is at least 1 and that parent is in the
            // same list; a reply whose parent lies outside the page stays a root. For example, ids
            // 1, 2 and 3 with parents 0, 1 and 2 give one root, 1, holding 2, which holds 3.
            if (((CommentEdm) comment).getParentId() >= 1
                    && rawCommentsMap.containsKey(((CommentEdm) comment).getParentId())) {
                Comment parentComment = rawCommentsMap.get(((CommentEdm) comment).getParentId());
                parentComment.getChildren().add(comment);
                // An existing parent link is kept; only a missing one is set.
                if (comment.getParent() == null) {
                    ((CommentEdm) comment).setParent(parentComment);
                }
            } else {
                resultComments.add(comment);
            }
        });

        // Roots keep the server list's order, and so do children within each parent.
        return resultComments;
    }

    /**
     * Example: descending, top 10, skip 0, flat, depth 0 and no meta give
     * $orderby=CreationDate;DESC, $top=10, $skip=0, $depth=0, $threaded=false and
     * $fetchMeta=false.
     */
    private static Map<String, String> buildAdditionalParameters(boolean orderDescending, int top, int skip, boolean isThreaded, int depth, boolean fetchMeta) {
        Map<String, String> additionalParameters = new HashMap<>();
        additionalParameters.put("$orderby", "CreationDate;" + (orderDescending ? "DESC" : "ASC"));
        // Values of -1 and up are sent as given, and anything below -1 leaves $top out; $skip
        // below follows the same rule.
        if (top >= -1) {
            additionalParameters.put("$top", Integer.toString(top));
        }
        if (skip >= -1) {
            additionalParameters.put("$skip", Integer.toString(skip));
        }
        additionalParameters.put("$depth", Integer.toString(depth));
        additionalParameters.put("$threaded", Boolean.toString(isThreaded));
        additionalParameters.put("$fetchMeta", Boolean.toString(fetchMeta));
        return additionalParameters;
    }

    /**
     * Builds (ItemPublicationId AND ItemId) AND (ItemType AND statuses) from the parsed URI; an
     * unparsable URI makes CMURI throw ParseException, which the callers turn into an empty list.
     */
    private static FilterQueryStringParameter buildRequestFilters(String itemUri, List<Status> statusesFilter) throws ParseException {
        CMURI cmuri = new CMURI(itemUri);
        List<FilterQueryStringParameter> statuses = statusesFilter.stream().map(DefaultUgcCommentApi::createStatusQS).collect(Collectors.toList());
        FilterQueryStringParameter filter = FilterUtil.and(FilterUtil.and(FilterUtil.eq(FilterUtil.asStringFP("ItemPublicationId"), FilterUtil.asLongFP(cmuri.getPublicationId())),
                FilterUtil.eq(FilterUtil.asStringFP("ItemId"), FilterUtil.asLongFP(cmuri.getItemId()))), FilterUtil.and(FilterUtil.eq(FilterUtil.asStringFP("ItemType"),
                FilterUtil.asLongFP(cmuri.getItemType())), createStatusesFilter(statuses)));
        return filter;
    }

    /**
     * Recursively folds the list into nested ORs that end in a placeholder: [A, B] becomes A OR (B
     * OR placeholder), and an empty list yields just the placeholder. The recursion goes one level
     * deeper per status.
     */
    private static FilterQueryStringParameter createStatusesFilter(List<FilterQueryStringParameter> statuses) {
        if (statuses.isEmpty()) return FilterUtil.asPlaceholderFP();
        return FilterUtil.or(statuses.get(0), createStatusesFilter(statuses.subList(1, statuses.size())));
    }

    private static FilterQueryStringParameter createStatusQS(Status status) {
        return FilterUtil.eq(FilterUtil.asStringFP("Status"), FilterUtil.asLongFP(status.getStatusId()));
    }

    /**
     * Reads the user claim of the current request and returns null when no claim store is present.
     */
    private static String getUserId() {
        ClaimStore currentStore = WebContext.getCurrentClaimStore();
        return currentStore != null ? (String) currentStore.get(ClaimConstants.USER_CLAIM, String.class) : null;
    }

    /**
     * Fetched from the shared provider on each call rather than stored; being package-private, it
     * can be overridden by code in the same package.
     */
    UgcClientApi getUgcClient() {
        return UgcClientProvider.INSTANCE.getUgcClient();
    }

}
