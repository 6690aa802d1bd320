// Stands for Material's BottomSheetBehavior as the shrunk settle runnable (app.runnables.TexturePool
// kind 2) reads it: viewRef (U). Nothing in the app attaches one to a view.
package sheets;

import android.view.View;

import java.lang.ref.WeakReference;

public class BottomSheetBehavior<V extends View> extends com.google.android.material.bottomsheet.BottomSheetBehavior<V> {
    public WeakReference<V> U;
}
