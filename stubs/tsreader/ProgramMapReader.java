// coreA-stub
// Stand-in for the Media3 MPEG-TS readers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package tsreader;

public class ProgramMapReader {
    public ProgramMapReader(ts.TransportStreamExtractor p0, int p1) {
    }

}
