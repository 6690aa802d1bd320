// coreA-stub
// Stand-in for the mapsforge graphics enum Join (org.mapsforge.core.graphics), merged into the app by the shrinker.
// Only the constants the app code names; nothing in the app runs this path.
package graphics;

public enum StrokeJoin {
    BEVEL, MITER, ROUND
}
