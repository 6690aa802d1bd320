// coreA-stub
// Stand-in for the Media3 WebVTT parser, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package webvtt;

public class CssParser {
    public static common.ByteReader reader;

    public static StringBuilder builder;

    public static void skipWhitespaceAndComments(common.ByteReader p0) {
        throw new UnsupportedOperationException();
    }

    public static String nextToken(common.ByteReader p0, StringBuilder p1) {
        throw new UnsupportedOperationException();
    }

    public static java.util.regex.Pattern VOICE_PATTERN;

    public static String readIdentifier(common.ByteReader p0, StringBuilder p1) {
        throw new UnsupportedOperationException();
    }

    public static java.util.regex.Pattern FONT_SIZE_PATTERN;

}
