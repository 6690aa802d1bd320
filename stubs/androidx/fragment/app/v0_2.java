// Stands for androidx.fragment's FragmentManager as a fragment hands its saved state on: k keeps
// the state its fragments are restored from.
package androidx.fragment.app;

import android.os.Bundle;

public class v0_2 {
    public final SavedState k = new SavedState();

    public static final class SavedState {
        public Bundle state;

        /** Takes the bundle the child fragments are restored from. */
        public void j(Bundle saved) {
            this.state = saved;
        }
    }
}
