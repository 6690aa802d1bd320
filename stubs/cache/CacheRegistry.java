// coreA-stub
// Stand-in for the mapsforge map-file block cache, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package cache;

public interface CacheRegistry {
    kotlin.Lazy lazyInstance = null;

}
