package app.util;

import android.util.Log;

import java.util.Iterator;
import java.util.List;

/** Small string-building and list helpers shared by the import, chart and analysis code. */
public final class StringJoiner {
    private StringJoiner() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /** "Recording CSV import: " 3 " inserted, " 1 " skipped" gives "Recording CSV import: 3 inserted, 1 skipped". */
    public static String concat(String first, int second, String third, int fourth, String fifth) {
        return concatToBuilder(first, second, third, fourth, fifth).toString();
    }

    public static StringBuilder concatToBuilder(String first, int second, String third, int fourth, String fifth) {
        StringBuilder builder = new StringBuilder(first);
        builder.append(second).append(third).append(fourth).append(fifth);
        return builder;
    }

    /** The number between two texts: (4, "Row ", ": x") starts a builder with "Row 4: x". */
    public static StringBuilder numberToBuilder(int number, String before, String after) {
        StringBuilder builder = new StringBuilder(before);
        builder.append(number).append(after);
        return builder;
    }

    public static String join(String first, String second, String third) {
        return first + second + third;
    }

    /** The name the group join-code dialog joins three strings under. */
    public static String concat(String first, String second, String third) {
        return join(first, second, third);
    }

    /** Logs the text followed by the value as a warning under the tag. */
    public static void logWithValue(int value, String text, String tag) {
        Log.w(tag, text + value);
    }

    /** start + amount * (stop - start) for lerp(start, stop, amount) = (stop, start, amount, start). */
    public static float addScaledDifference(float stop, float start, float amount, float base) {
        return base + (stop - start) * amount;
    }

    /** Position counted from 1: position 1 is the first element. */
    public static Object elementAt(List list, int position) {
        return list.get(position - 1);
    }

    /** Position counted from the end: 1 is the last element. */
    public static Object getFromEnd(int position, List list) {
        return list.get(list.size() - position);
    }

    public static Object elementFromEnd(int position, List list) {
        return getFromEnd(position, list);
    }

    public static Object elementFromEnd(List list, int position) {
        return getFromEnd(position, list);
    }

    public static Object fromEnd(List list, int position) {
        return getFromEnd(position, list);
    }

    /** The exception for an element that no branch expects, naming the iterator's next element. */
    public static IllegalStateException unexpectedElement(Iterator iterator) {
        return new IllegalStateException("Unexpected element: " + iterator.next());
    }

    /** (5, "Disconnected (status ", ")") gives "Disconnected (status 5)". */
    public static String wrapInt(int number, String before, String after) {
        return before + number + after;
    }

    public static String prefixInt(int number, String prefix) {
        return prefix + number;
    }

    public static StringBuilder builderAroundInt(int number, String before, String after) {
        return numberToBuilder(number, before, after);
    }

    /** Appends the number and the text to the builder and returns the whole text. */
    public static String appendInt(StringBuilder builder, int number, String after) {
        return builder.append(number).append(after).toString();
    }

    /** The number with its unit, e.g. (b, 5, " seconds") gives "5 seconds"; b is appended to. */
    public static String formatInterval(StringBuilder builder, int value, String unit) {
        return builder.append(value).append(unit).toString();
    }

    /** Position counted from the end: 1 is the last element. */
    public static Object lastOf(int position, List list) {
        return getFromEnd(position, list);
    }
}
