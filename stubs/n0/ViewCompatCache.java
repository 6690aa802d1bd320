// Stands for androidx.core's ViewCompat view property animator map.
package n0;

import android.view.View;

import java.util.WeakHashMap;

public final class ViewCompatCache {
    private ViewCompatCache() {
    }

    public static final WeakHashMap<View, Object> cache = new WeakHashMap<>();
}
