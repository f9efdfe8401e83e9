package com.jaldeza.delivery.ugc.client.comment.impl;

import com.jaldeza.delivery.ugc.client.comment.CommentsFilter;
import com.jaldeza.web.ugc.Status;
import com.telmerex.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter object for comments and comments meta lists that provides API to specify comments selection filter objects.
 */
public class SimpleCommentsFilter implements CommentsFilter {
    private static final Logger LOG = LoggerFactory.getLogger(SimpleCommentsFilter.class);

    /**
     * The trailing Z renders a numeric zone offset such as +0100. SimpleDateFormat uses the JVM
     * default time zone, so the same Date can give different strings on differently configured
     * hosts.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * -1 marks top, skip and depth as not set.
     */
    private int top = -1;
    private int skip = -1;
    private int depth = -1;

    /**
     * An empty list means no status restriction; hasAnyFieldFilter relies on this.
     */
    private List<Status> statuses = new ArrayList<>();
    private Map<String, String> metaKeyValues = new HashMap<>();
    private String startModificationDate;
    private String endModificationDate;
    private String startModerationDate;
    private String endModerationDate;
    private String startCreationDate;
    private String endCreationDate;

    private String userId;

    /**
     * Method to set number of records to retrieve from UGC.
     *
     * @param topValue number of records to select from
     * @return current filter
     */
    public SimpleCommentsFilter withTop(int topValue) {
        this.top = topValue;
        return this;
    }

    /**
     * Method to set number of records to skip before starting the data retrieval.
     *
     * @param skipValue number of records to skip
     * @return current filter
     */
    public SimpleCommentsFilter withSkip(int skipValue) {
        this.skip = skipValue;
        return this;
    }

    /**
     * This method defines how deep the comments are included in the result.
     *
     * @param depthValue how deep in the comment section to extract data
     * @return current filter
     */
    public SimpleCommentsFilter withDepth(int depthValue) {
        this.depth = depthValue;
        return this;
    }

    /**
     * Method to set list of statuses to select comments with.
     *
     * @param statusesList list of comment statuses
     * @return current filter
     */
    public SimpleCommentsFilter withStatuses(List<Status> statusesList) {
        // The caller's list is stored by reference, so later changes to it change this filter.
        Objects.requireNonNull(statusesList);

        this.statuses = statusesList;
        return this;
    }

    /**
     * Method to set meta key values to select comments with.
     *
     * @param metaKeyValuesFilter meta key values pairs
     * @return current filter
     */
    public SimpleCommentsFilter withMetaKeyValues(Map<String, String> metaKeyValuesFilter) {
        Objects.requireNonNull(metaKeyValuesFilter);

        // Entries whose key or value is empty after StringUtils.normalizeString are dropped. Kept
        // entries retain their original, unnormalized key and value. The result is a new map, so
        // later changes to the argument have no effect.
        this.metaKeyValues = metaKeyValuesFilter.entrySet().stream()
                .filter(e -> !StringUtils.isEmpty(StringUtils.normalizeString(e.getKey())) &&
                        !StringUtils.isEmpty(StringUtils.normalizeString(e.getValue())))
                .collect(Collectors.toMap(
                        e -> e.getKey(),
                        e -> e.getValue()
                ));
        return this;
    }

    /**
     * Method to set start modification date for comments to select.
     *
     * @param date the start date for comment data selection
     * @return current filter
     */
    public SimpleCommentsFilter withStartModificationDate(Date date) {
        // Passing null clears this bound, which drops it from the built filter.
        if (date != null) {
            startModificationDate = getOdataDateString(date);
        } else {
            startModificationDate = null;
        }

        return this;
    }

    /**
     * Method to set end modification date for comments to select.
     *
     * @param date end date for comment data selection
     * @return current filter
     */
    public SimpleCommentsFilter withEndModificationDate(Date date) {
        if (date != null) {
            endModificationDate = getOdataDateString(date);
        } else {
            endModificationDate = null;
        }

        return this;
    }

    /**
     * Method to set start moderation date for comments to select.
     *
     * @param date the start date for comment data selection
     * @return current filter
     */
    public SimpleCommentsFilter withStartModerationDate(Date date) {
        if (date != null) {
            startModerationDate = getOdataDateString(date);
        } else {
            startModerationDate = null;
        }

        return this;
    }

    /**
     * Method to set end moderation date for comments to select.
     *
     * @param date end date for comment data selection
     * @return current filter
     */
    public SimpleCommentsFilter withEndModerationDate(Date date) {
        if (date != null) {
            endModerationDate = getOdataDateString(date);
        } else {
            endModerationDate = null;
        }

        return this;
    }

    /**
     * Method to set start creation date for comments to select.
     *
     * @param date the start date for comment data selection
     * @return current filter
     */
    public SimpleCommentsFilter withStartCreationDate(Date date) {
        if (date != null) {
            startCreationDate = getOdataDateString(date);
        } else {
            startCreationDate = null;
        }

        return this;
    }

    /**
     * Method to set end creation date for comments to select.
     *
     * @param date end date for comment data selection
     * @return current filter
     */
    public SimpleCommentsFilter withEndCreationDate(Date date) {
        if (date != null) {
            endCreationDate = getOdataDateString(date);
        } else {
            endCreationDate = null;
        }

        return this;
    }

    /**
     * Method to set id of the user that created a comment to select.
     *
     * @param userIdFilter user id
     * @return current filter
     */
    public SimpleCommentsFilter withUserId(String userIdFilter) {

        // Blank or empty input is stored as null, which removes the user criterion. Otherwise the
        // id is stored as a quoted OData string literal; for example, a'b becomes 'a''b'.
        userIdFilter = com.telmerex.util.StringUtils.normalizeString(userIdFilter);
        // single quotes inside an OData string literal are escaped by doubling them
        this.userId = !com.telmerex.util.StringUtils.isEmpty(userIdFilter)
                ? "'" + userIdFilter.replace("'", "''") + "'" : null;
        return this;
    }

    int getTop() {
        return top;
    }

    int getSkip() {
        return skip;
    }

    int getDepth() {
        return depth;
    }

    List<Status> getStatuses() {
        return statuses;
    }

    Map<String, String> getMetaKeyValues() {
        return metaKeyValues;
    }

    String getStartModificationDate() {
        return startModificationDate;
    }

    String getEndModificationDate() {
        return endModificationDate;
    }

    String getStartModerationDate() {
        return startModerationDate;
    }

    String getEndModerationDate() {
        return endModerationDate;
    }

    String getStartCreationDate() {
        return startCreationDate;
    }

    String getEndCreationDate() {
        return endCreationDate;
    }

    String getUserId() {
        return userId;
    }

    /**
     * Decides whether RequestFilterUtils.buildRequestFilters emits anything. Only statuses, the
     * six date bounds and the user id count here.
     */
    boolean hasAnyFieldFilter() {
        return getStatuses().size() > 0 ||
                getEndModificationDate() != null ||
                getStartModificationDate() != null ||
                getEndCreationDate() != null ||
                getStartCreationDate() != null ||
                getStartModerationDate() != null ||
                getEndModerationDate() != null ||
                getUserId() != null;
    }

    /**
     * A new SimpleDateFormat is created per call because instances are not thread-safe. The result
     * is an OData datetime literal of the form datetime'<formatted date>'.
     */
    private String getOdataDateString(Date date) {
        SimpleDateFormat dtf = new SimpleDateFormat(DATE_FORMAT);
        return new StringBuilder("datetime'").append(dtf.format(date)).append("'").toString();
    }

    @Override
    public String toString() {
        return "SimpleCommentsFilter{" +
                "top=" + top +
                ", skip=" + skip +
                ", depth=" + depth +
                ", statuses=" + statuses +
                ", metaKeyValues=" + metaKeyValues +
                ", startModificationDate=" + startModificationDate +
                ", endModificationDate=" + endModificationDate +
                ", startModerationDate=" + startModerationDate +
                ", endModerationDate=" + endModerationDate +
                ", startCreationDate=" + startCreationDate +
                ", endCreationDate=" + endCreationDate +
                ", userId=" + userId +
                '}';
    }
}
