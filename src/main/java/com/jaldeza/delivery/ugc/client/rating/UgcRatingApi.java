/*
 * Declares one operation that takes a target string and an integer value and returns a Rating.
 */
package com.jaldeza.delivery.ugc.client.rating;

import com.jaldeza.delivery.ugc.client.odata.edm.Rating;

public interface UgcRatingApi {
    Rating postRating(String target, int value);
}
