// coreA-stub
// Stand-in for mapsforge/AndroidX graphics helpers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package graphics;

public interface BasicColor {
    static Object values() {
        throw new UnsupportedOperationException();
    }

    Object BLACK = null;

    Object BLUE = null;

    Object GREEN = null;

    Object RED = null;

    Object TRANSPARENT = null;

    Object WHITE = null;

}
