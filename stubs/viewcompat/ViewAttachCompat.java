// Stand-in for androidx.core ViewCompat's attach check, merged into the app by the shrinker.
package viewcompat;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewAttachCompat {
    private ViewAttachCompat() {
    }

    public static boolean isAttachedToWindow(View view) {
        return ViewCompat.isAttachedToWindow(view);
    }
}
