// coreA-stub
// Stand-in for the Media3 WebVTT parser, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package webvtt;

public interface WebvttHeader {
    static void validate(common.ByteReader p0) throws parsers.ParsingException {
        throw new UnsupportedOperationException();
    }

}
