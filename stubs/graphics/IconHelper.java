// coreA-stub
// Stand-in for mapsforge/AndroidX graphics helpers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package graphics;

public interface IconHelper {
    static android.net.Uri getUri(android.graphics.drawable.Icon p0) {
        throw new UnsupportedOperationException();
    }

    static android.graphics.drawable.Icon toIcon(androidx.core.graphics.drawable.IconCompat p0, Object p1) {
        throw new UnsupportedOperationException();
    }

}
