// coreA-stub
// Stand-in for AndroidX/Material path-interpolator curve parts, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.curve;

public interface Anchor {
    double x = 0.0;

    double y = 0.0;

}
