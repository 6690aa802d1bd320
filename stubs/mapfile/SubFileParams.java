// coreA-stub
// Stand-in for the mapsforge map-file reader, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package mapfile;

public interface SubFileParams {
    Object blockCount = null;

    Object indexStart = null;

    Object indexEnd = null;

}
