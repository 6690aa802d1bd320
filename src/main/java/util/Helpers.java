package util;

/**
 * Small arithmetic and text helpers the shrinker had outlined from the Trends chart view.
 */
public final class Helpers {
    private Helpers() {}

    /** (start - fraction) * span + offset; e.g. a y position from the top of a band. */
    public static float interpolate(float start, float fraction, float span, float offset) {
        return (start - fraction) * span + offset;
    }

    /** Appends the number and then the text to the builder and returns the whole string. */
    public static String buildString(StringBuilder builder, int value, String text) {
        return builder.append(value).append(text).toString();
    }
}
