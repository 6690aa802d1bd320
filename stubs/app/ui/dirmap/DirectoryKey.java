// coreA-stub
// Stand-in for the mapsforge tile job key, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.ui.dirmap;

public interface DirectoryKey {
}
