package com.jaldeza.delivery.configuration.utils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Small helpers over collections.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * @return the first element of the list, or the default when the list is null or empty
     */
    public static <T> T getFirst(List<T> list, T defaultValue) {
        return list == null || list.isEmpty() ? defaultValue : list.get(0);
    }

    /**
     * Walks the iterator to its end.
     *
     * @return the last element, or the default when there is none
     */
    public static <T> T getLast(Iterator<T> iterator, T defaultValue) {
        T last = defaultValue;
        while (iterator.hasNext()) {
            last = iterator.next();
        }
        return last;
    }

    /**
     * @return true when the two sets hold at least one string in common, case ignored
     */
    public static boolean intersectIgnoreCase(Set<String> first, Set<String> second) {
        return first.stream().anyMatch(a -> second.stream().anyMatch(a::equalsIgnoreCase));
    }
}
