// Stand-in for androidx.core ViewCompat's static view map (ViewCompat keeps its own private), merged
// into the app by the shrinker: view-to-animator entries, held weakly.
package viewcompat;

import java.util.WeakHashMap;

public final class ViewCompatHelper {
    private ViewCompatHelper() {
    }

    public static final WeakHashMap viewMap = new WeakHashMap();
}
