/*
 * Holds a term value and a boost; fuzzy, exact, wildCard and boost each return a TermValue.
 */
package com.jaldeza.delivery.iq.query.api;

public interface TermValue {

    Object getValue();
    double getBoostValue();

    TermValue fuzzy(Object value);
    TermValue exact(Object value);
    TermValue wildCard(Object value);
    TermValue boost(double value);
}
