package text;

/** Small string-building helpers shared by several screens. */
public final class StringJoiner {
    private StringJoiner() {
    }

    /** a + separator + b; null parts read "null". */
    public static String join(String a, String separator, String b) {
        return a + separator + b;
    }

    /** A builder holding the five parts, ready for more appends. */
    public static StringBuilder builder(String a, String b, String c, String d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }

    /** (hash + hash of value) × multiplier, the step of a field-by-field hash code. */
    public static int mixHash(int hash, int multiplier, String value) {
        return (hash + (value == null ? 0 : value.hashCode())) * multiplier;
    }

    /** prefix + number + suffix in a builder. */
    public static StringBuilder numberBuilder(int number, String prefix, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix);
    }

    /** Appends both parts and returns the whole text. */
    public static String appendTwo(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }
}
