package com.telnerex.mobile.base.util.text;

/**
 * Operations on arrays.
 */
public class ArrayUtils {
    
    /**
     * Returns a shallow copy of the array, or <code>null</code> for a <code>null</code> array.
     */
    public static <T> T[] cloneArray(final T[] array) {
        if (array == null) {
            return null;
        }
        // Shallow: the copy shares its elements with the original.
        return array.clone();
    }

}
