// coreA-stub
// Stand-in for androidx.core ViewCompat, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package viewcompat;

public interface LayoutDirections {
    static int getLayoutDirection(android.view.View p0) {
        throw new UnsupportedOperationException();
    }

}
