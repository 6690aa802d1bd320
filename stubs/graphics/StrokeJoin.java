// coreA-stub
// Stand-in for mapsforge/AndroidX graphics helpers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package graphics;

public interface StrokeJoin {
    static Object values() {
        throw new UnsupportedOperationException();
    }

    Object BEVEL = null;

    Object ROUND = null;

    Object MITER = null;

}
