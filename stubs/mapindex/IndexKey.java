// coreA-stub
// Stand-in for the mapsforge map-file index, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package mapindex;

public class IndexKey {
    public IndexKey(mapfile.SubFileParams p0, long p1) {
    }

}
