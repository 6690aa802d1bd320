// coreA-stub
// Stand-in for the Media3 MPEG-TS extractor, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package ts;

public class TransportStreamExtractor {
    public static android.util.SparseArray readers;

    public int pmtCount;

}
