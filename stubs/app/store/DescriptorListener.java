// coreA-stub
// Stand-in for the mapsforge tile caches (TileCache levels), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.store;

public interface DescriptorListener {
}
