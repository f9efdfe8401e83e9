/*
 * Turns a SimpleCommentsFilter into a filter query string for UGC comment requests, optionally
 * scoped to an item, a publication or a parent comment. Each scope method puts its fixed equality
 * conditions in front of the field conditions and joins them with FilterUtil.and. The field
 * conditions cover statuses, three date ranges and a user id. A condition whose value is unset
 * becomes the FilterUtil.asPlaceholderFP parameter instead of being dropped, so every chain keeps
 * the same shape.
 */
package com.jaldeza.delivery.ugc.client.comment.impl;

import com.jaldeza.web.api.dynamic.FilterQueryStringParameter;
import com.jaldeza.web.content.client.filter.FilterUtil;
import com.jaldeza.web.ugc.Status;
import com.telmerex.util.CMURI;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

class RequestFilterUtils {

    /**
     * Returns an empty string when hasAnyFieldFilter finds no statuses, dates or user id; meta key
     * values do not count in that check.
     */
    static String buildRequestFilters(SimpleCommentsFilter commentsFilter) {
        if (!commentsFilter.hasAnyFieldFilter()) {
            return "";
        }

        return createFieldsFilter(commentsFilter).build();
    }

    static String buildRequestFiltersForItem(String itemUri, SimpleCommentsFilter commentsFilter)
            throws ParseException {
        // The item URI is split into publication id, item id and item type, which become three
        // equality conditions ahead of the field conditions.
        CMURI cmuri = new CMURI(itemUri);
        List<FilterQueryStringParameter> filters = Arrays.asList(
                FilterUtil.eq(FilterUtil.asStringFP("ItemPublicationId"),
                        FilterUtil.asLongFP(cmuri.getPublicationId())),
                FilterUtil.eq(FilterUtil.asStringFP("ItemId"), FilterUtil.asLongFP(cmuri.getItemId())),
                FilterUtil.eq(FilterUtil.asStringFP("ItemType"), FilterUtil.asLongFP(cmuri.getItemType())),
                createFieldsFilter(commentsFilter));

        // The field filter is the last element, so the result nests as and(publication, and(id,
        // and(type, and(fields, placeholder)))).
        return createFieldsFilter(filters).build();
    }

    static String buildRequestFiltersForPublication(long publicationId, SimpleCommentsFilter commentsFilter) {
        List<FilterQueryStringParameter> filters = Arrays.asList(
                FilterUtil.eq(FilterUtil.asStringFP("ItemPublicationId"), FilterUtil.asLongFP(publicationId)),
                createFieldsFilter(commentsFilter));

        return createFieldsFilter(filters).build();
    }

    static String buildRequestFiltersForComment(long commentId, SimpleCommentsFilter commentsFilter) {
        List<FilterQueryStringParameter> filters = Arrays.asList(
                FilterUtil.eq(FilterUtil.asStringFP("ParentId"), FilterUtil.asLongFP(commentId)),
                createFieldsFilter(commentsFilter));

        return createFieldsFilter(filters).build();
    }

    /**
     * Builds a single KeyName equality with no field conditions and no and-chain.
     */
    static String buildRequestFiltersForMetaKey(String metaKeyName) {
        return FilterUtil.eq(FilterUtil.asStringFP("KeyName"), FilterUtil.asStringFP(metaKeyName)).build();
    }

    /**
     * All five sub-filters are always in the list, in this order, because each one returns a
     * placeholder when its field is unset.
     */
    private static FilterQueryStringParameter createFieldsFilter(SimpleCommentsFilter commentsFilter) {
        List<FilterQueryStringParameter> filters = Arrays.asList(
                createStatusesFilter(commentsFilter),
                createLastModifiedRangeFilter(commentsFilter),
                createModerationDateRangeFilter(commentsFilter),
                createCreationDateRangeFilter(commentsFilter),
                createUserFilter(commentsFilter));

        return createFieldsFilter(filters);
    }

    private static FilterQueryStringParameter createFieldsFilter(List<FilterQueryStringParameter> filters) {
        // This is the base case of the recursion, so every and-chain ends in a placeholder; for
        // [a, b] the result is and(a, and(b, placeholder)). subList is a view, so no list is
        // copied on each step.
        if (filters.isEmpty()) {
            return FilterUtil.asPlaceholderFP();
        }

        return FilterUtil.and(filters.get(0), createFieldsFilter(filters.subList(1, filters.size())));
    }

    private static FilterQueryStringParameter createLastModifiedRangeFilter(SimpleCommentsFilter filter) {
        String start = filter.getStartModificationDate();
        String end = filter.getEndModificationDate();

        // Both bounds are always present: a missing start or end becomes a placeholder. The dates
        // arrive already formatted as datetime'...' literals by SimpleCommentsFilter, so they are
        // passed as plain strings with ge for the start and le for the end, both inclusive.
        return FilterUtil.and(
                start != null ? FilterUtil.ge(
                        FilterUtil.asStringFP("LastModifiedDate"),
                        FilterUtil.asStringFP(start)) : FilterUtil.asPlaceholderFP(),
                end != null ? FilterUtil.le(
                        FilterUtil.asStringFP("LastModifiedDate"),
                        FilterUtil.asStringFP(end)) : FilterUtil.asPlaceholderFP());
    }

    private static FilterQueryStringParameter createModerationDateRangeFilter(SimpleCommentsFilter filter) {
        String start = filter.getStartModerationDate();
        String end = filter.getEndModerationDate();

        return FilterUtil.and(
                start != null ? FilterUtil
                        .ge(FilterUtil.asStringFP("ModeratedDate"), FilterUtil.asStringFP(start))
                        : FilterUtil.asPlaceholderFP(),
                end != null ? FilterUtil
                        .le(FilterUtil.asStringFP("ModeratedDate"), FilterUtil.asStringFP(end))
                        : FilterUtil.asPlaceholderFP());
    }

    private static FilterQueryStringParameter createCreationDateRangeFilter(SimpleCommentsFilter filter) {
        String start = filter.getStartCreationDate();
        String end = filter.getEndCreationDate();

        return FilterUtil.and(
                start != null ? FilterUtil
                        .ge(FilterUtil.asStringFP("CreationDate"), FilterUtil.asStringFP(start))
                        : FilterUtil.asPlaceholderFP(),
                end != null ? FilterUtil
                        .le(FilterUtil.asStringFP("CreationDate"), FilterUtil.asStringFP(end))
                        : FilterUtil.asPlaceholderFP());
    }

    private static FilterQueryStringParameter createUserFilter(SimpleCommentsFilter filter) {
        String userId = filter.getUserId();
        // The user id is already quoted, with inner single quotes doubled, by
        // SimpleCommentsFilter.withUserId.
        return userId != null
                ? FilterUtil.eq(FilterUtil.asStringFP("User/Id"), FilterUtil.asStringFP(userId))
                : FilterUtil.asPlaceholderFP();
    }

    private static FilterQueryStringParameter createStatusesFilter(SimpleCommentsFilter filter) {
        // getStatuses is never null here because the field starts as an empty list and
        // withStatuses rejects null.
        List<FilterQueryStringParameter> statusFilters =
                filter.getStatuses().stream()
                        .map(RequestFilterUtils::createStatusQS)
                        .collect(Collectors.toList());

        return createStatusesFilter(statusFilters);
    }

    private static FilterQueryStringParameter createStatusesFilter(List<FilterQueryStringParameter> statuses) {
        // An empty status list yields only a placeholder; statuses [A, B] give or(Status eq idA,
        // or(Status eq idB, placeholder)).
        if (statuses.isEmpty()) {
            return FilterUtil.asPlaceholderFP();
        }

        return FilterUtil.or(statuses.get(0), createStatusesFilter(statuses.subList(1, statuses.size())));
    }

    private static FilterQueryStringParameter createStatusQS(Status status) {
        return FilterUtil.eq(FilterUtil.asStringFP("Status"), FilterUtil.asLongFP(status.getStatusId()));
    }
}
