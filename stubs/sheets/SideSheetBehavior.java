// Stands for Material's SideSheetBehavior as the shrunk settle runnable (app.runnables.TexturePool
// kind 0 and DispatchRunnable case 0) reads it: viewRef (p), viewDragHelper (i), state (h) and
// setStateInternal (w). Nothing in the app attaches one to a view.
package sheets;

import android.view.View;

import java.lang.ref.WeakReference;

public class SideSheetBehavior<V extends View> extends com.google.android.material.sidesheet.SideSheetBehavior<V> {
    public WeakReference<V> p;
    public v0.DragHelper i;
    public int h;

    /** Records the state the settle ended in. */
    public void w(int state) {
        this.h = state;
    }
}
