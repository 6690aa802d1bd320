// Stand-in for Material's BaseTransientBottomBar.Anchor, merged into the app by the shrinker: keeps
// a bar above its anchor view while the anchor is attached. The placing itself is Material's
// setAnchorView.
package snackbar;

import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public final class AnchorListener implements ViewTreeObserver.OnGlobalLayoutListener, View.OnAttachStateChangeListener {
    public final WeakReference<ActionSnackbar> snackbarRef;
    public final WeakReference<View> anchorRef;

    public AnchorListener(ActionSnackbar snackbar, View anchor) {
        this.snackbarRef = new WeakReference<>(snackbar);
        this.anchorRef = new WeakReference<>(anchor);
    }

    @Override
    public void onGlobalLayout() {
        ActionSnackbar snackbar = snackbarRef.get();
        View anchor = anchorRef.get();
        if (snackbar == null || anchor == null) {
            detach();
            return;
        }
        if (snackbar.getAnchorView() != anchor) {
            snackbar.setAnchorView(anchor);
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /** Stops following the anchor and takes the bar off it. */
    public void detach() {
        View anchor = anchorRef.get();
        if (anchor != null) {
            anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            anchor.removeOnAttachStateChangeListener(this);
        }
        ActionSnackbar snackbar = snackbarRef.get();
        if (snackbar != null && anchor != null && snackbar.getAnchorView() == anchor) {
            snackbar.setAnchorView(null);
        }
    }
}
