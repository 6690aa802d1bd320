package app.util;

import java.util.Arrays;

/** Stands for Media3's Util.binarySearchCeil on a sorted long array. */
public final class ArraySearch {
    private ArraySearch() {
    }

    /**
     * Index of the first element greater than value (or equal to it when inclusive); the array
     * length when there is none.
     */
    public static int ceilIndex(long[] array, long value, boolean inclusive) {
        int index = Arrays.binarySearch(array, value);
        if (index < 0) return ~index;
        if (inclusive) {
            while (index > 0 && array[index - 1] == value) index--;
            return index;
        }
        while (index < array.length && array[index] == value) index++;
        return index;
    }
}
