// coreA-stub
// Stand-in for the mapsforge map projection, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package projection;

public interface ProjectionConfig {
    int version = 0;

}
