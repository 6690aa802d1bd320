// coreA-stub
// Stand-in for the mapsforge map model, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package geo;

public interface TileInfo {
}
