// coreA-stub
// Stand-in for the mapsforge tile cache (a cached tile), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.descriptor;

public interface Descriptor {
}
