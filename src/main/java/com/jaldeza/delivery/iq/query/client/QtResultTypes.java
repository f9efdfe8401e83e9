package com.jaldeza.delivery.iq.query.client;

/**
 * Container holding the result class and result set class names
 * that the semantic search is using when performing remote search
 * towards the search service.
 */
public final class QtResultTypes {
    /**
     * Both names must be non-null, because equals and hashCode dereference them without checks.
     */
    private final String resultSetClassCanonical;
    private final String resultClassCanonical;

    /**
     * Create a parameter holding resultClass and resultSetClass canonical names.
     *
     * @param resultClassCanonical    canonical name of result class to use
     * @param resultSetClassCanonical canonical name of result set class to use
     */
    public QtResultTypes(final String resultClassCanonical, final String resultSetClassCanonical) {
        this.resultSetClassCanonical = resultSetClassCanonical;
        this.resultClassCanonical = resultClassCanonical;
    }

    /**
     * Create a new parameter object holding the result class and result set class objects.
     *
     * @param resultClass    result class to use
     * @param resultSetClass result set class to use
     * @return QtResultTypes containing the canonical names of both classes
     */
    public static QtResultTypes of(final Class<?> resultClass, final Class<?> resultSetClass) {
        // Class.getCanonicalName returns null for local and anonymous classes, so pass only
        // classes that have a canonical name.
        return new QtResultTypes(resultClass.getCanonicalName(), resultSetClass.getCanonicalName());
    }


    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final QtResultTypes qtParameters = (QtResultTypes) o;

        // The result set name is compared first, matching the order used in hashCode.
        if (!resultSetClassCanonical.equals(qtParameters.resultSetClassCanonical)) return false;
        return resultClassCanonical.equals(qtParameters.resultClassCanonical);
    }

    @Override
    public int hashCode() {
        int result = resultSetClassCanonical.hashCode();
        result = 31 * result + resultClassCanonical.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The result set name comes first in the text, even though the constructor takes the
        // result class first.
        return resultSetClassCanonical + " -> " + resultClassCanonical;
    }
}
