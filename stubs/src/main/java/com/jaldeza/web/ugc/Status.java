/*
 * Stand-in for the maker's UGC web library: the moderation status of a comment, sent to the UGC
 * service as its numeric id.
 */
package com.jaldeza.web.ugc;

public enum Status {
    SUBMITTED(0),
    RESUBMITTED(1);

    private final int statusId;

    Status(int statusId) {
        this.statusId = statusId;
    }

    public int getStatusId() {
        return statusId;
    }
}
