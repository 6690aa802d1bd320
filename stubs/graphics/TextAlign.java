// coreA-stub
// Stand-in for mapsforge/AndroidX graphics helpers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package graphics;

public interface TextAlign {
    static Object values() {
        throw new UnsupportedOperationException();
    }

    Object CENTER = null;

    Object LEFT = null;

    Object RIGHT = null;

}
