package app.text;

/**
 * String building for the chart layer labels.
 */
public final class StringConcat {
    private StringConcat() {
    }

    /** prefix + value + separator + baseline, for example " trend 7/28". */
    public static String prefixedPair(int value, int baseline, String prefix, String separator) {
        return prefix + value + separator + baseline;
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
