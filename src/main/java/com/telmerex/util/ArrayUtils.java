package com.telmerex.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Utility class for manipulations with arrays.
 */
public final class ArrayUtils {
    private static final int ARRAY_START_INDEX = 0;

    private ArrayUtils() { }

    /**
     * Joins two array into one.
     * @param a - first array
     * @param b - second array
     * @return  result array
     */
    public static <T> T[] concat(final T[] a, final T[] b) {

        final int alength = a.length;
        final int blength = b.length;

        // The result takes a's runtime component type, so every element of b must be assignable to
        // it or arraycopy throws ArrayStoreException.
        @SuppressWarnings("unchecked")
        final T[] result = (T[]) Array.newInstance(a.getClass().getComponentType(), alength + blength);
        System.arraycopy(a, ARRAY_START_INDEX, result, ARRAY_START_INDEX, alength);
        System.arraycopy(b, ARRAY_START_INDEX, result, alength, blength);

        return result;
    }

    /**
     * Example: [1, 2] and [3] give [1, 2, 3]; a is not modified.
     */
    public static byte[] concat(final byte[] a, final byte[] b) {
        final int alength = a.length;
        final int blength = b.length;

        // create a copy of A and resize it to A+B (without loosing A's data)
        final byte[] result = Arrays.copyOf(a, alength + blength);

        // then copy B right from A's end(alength) till the end(blength of B)
        System.arraycopy(b, ARRAY_START_INDEX, result, alength, blength);

        return result;
    }


    /**
     * Verifies if the given array is not null and not empty.
     *
     * @param a - array
     * @return true if array is not empty, otherwise false.
     */
    public static <T> boolean isNotEmpty(final T[] a) {
        return a != null && a.length > 0;
    }

    /**
     * Verifies if element index is in range of (0, array length]
     * @param elementIndex index of the element
     * @param length - array length
     * @return true if in range, otherwise false.
     */
    public static boolean checkElementIndexIsInRange(final int elementIndex, final int length) {
        // 0 is excluded and length is included, so this checks a 1-based position: for length 3
        // only 1, 2 and 3 pass.
        return elementIndex > 0 && elementIndex <= length;
    }
}
