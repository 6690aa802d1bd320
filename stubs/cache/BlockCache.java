// coreA-stub
// Stand-in for the mapsforge map-file block cache, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package cache;

public class BlockCache {
    public Object get(mapindex.IndexKey p0) {
        throw new UnsupportedOperationException();
    }

    public Object put(mapindex.IndexKey p0, byte[] p1) {
        throw new UnsupportedOperationException();
    }

    public BlockCache(int p0) {
    }

}
