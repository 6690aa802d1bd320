// coreA-stub
// Stand-in for Media3 asset error handling, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package assets;

public interface AssetErrorHandler {
}
