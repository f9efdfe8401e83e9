/*
 * Holds one search term: a value, an optional boost and how the value is matched (exact, fuzzy or
 * wildcard). The fluent methods change this same instance and return it, so calls can be chained,
 * and the last one called sets both the value and the match type.
 */
package com.jaldeza.delivery.iq.query.field;

import com.jaldeza.delivery.iq.query.api.TermValue;

public class DefaultTermValue implements TermValue {
    /**
     * Equal to the default boost, so a term built without a boost reports this value.
     */
    public static final double NO_BOOST = 0.0;
    private Object value;
    private double boostValue = 0.0;
    private TermType type = TermType.EXACT;

    /**
     * Leaves value null and the match type EXACT until a fluent method sets them.
     */
    public DefaultTermValue() {

    }

    public DefaultTermValue(Object value) {
        this.value = value;
        this.type = TermType.EXACT;
    }

    public DefaultTermValue(Object value, TermType type) {
        this.value = value;
        this.type = type;
    }

    public DefaultTermValue(Object value, double boostValue, TermType type) {
        this.value = value;
        this.boostValue = boostValue;
        this.type = type;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public double getBoostValue() {
        return boostValue;
    }

    /**
     * Replaces any earlier value and match type; the same applies to exact and wildCard.
     */
    public TermValue fuzzy(Object value) {
        this.value = value;
        this.type = TermType.FUZZY;
        return this;
    }

    public TermValue exact(Object value) {
        this.value = value;
        this.type = TermType.EXACT;
        return this;
    }

    public TermValue wildCard(Object value) {
        this.value = value;
        this.type = TermType.WILDCARD;
        return this;
    }

    public TermValue boost(double boost) {
        this.boostValue = boost;
        return this;
    }

    public TermType getType() {
        return type;
    }

    /**
     * Returns the same field as getBoostValue.
     */
    public double getBoost() {
        return this.boostValue;
    }
}
