// coreA-stub
// Stand-in for the Media3 WebVTT parser, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package webvtt;

public interface CueReader {
    java.util.regex.Pattern CUE_HEADER_PATTERN = null;

    static webvtt.CueInfo parseCue(String p0, java.util.regex.Matcher p1, common.ByteReader p2, java.util.ArrayList p3) {
        throw new UnsupportedOperationException();
    }

}
