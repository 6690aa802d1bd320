// coreA-stub
// Stand-in for the mapsforge map-file reader, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package mapfile;

public class SubFileParams {
    public long blockCount;

    public long indexStart;

    public long indexEnd;

}
