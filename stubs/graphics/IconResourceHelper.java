// coreA-stub
// Stand-in for mapsforge/AndroidX graphics helpers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package graphics;

public interface IconResourceHelper {
    static int getType(android.graphics.drawable.Icon p0) {
        throw new UnsupportedOperationException();
    }

    static java.lang.String getResPackage(android.graphics.drawable.Icon p0) {
        throw new UnsupportedOperationException();
    }

    static Object getResId(android.graphics.drawable.Icon p0) {
        throw new UnsupportedOperationException();
    }

}
