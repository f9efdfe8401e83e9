/*
 * Empty filter type; the default comment API casts any non-null one to SimpleCommentsFilter.
 */
package com.jaldeza.delivery.ugc.client.comment;

public interface CommentsFilter {
}
