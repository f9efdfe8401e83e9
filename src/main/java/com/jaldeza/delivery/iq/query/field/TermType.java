/*
 * Ways a term's value can be matched against stored data.
 */
package com.jaldeza.delivery.iq.query.field;

public enum TermType {
    EXACT, FUZZY, WILDCARD
}
