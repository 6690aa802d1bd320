/*
 * Listener whose behaviour is chosen by the kind number passed with its target. onAnimationStart
 * makes the marker view visible for kinds 1 and 2. onAnimationEnd resets state once an animation
 * finishes: kind 0 hides a CompassView after its fade-out; kinds 1 and 2 restore a marker's alpha
 * and release its animator. Any other kind takes the dismissal path for a LoadResult's span. The
 * target is cast per branch, so it must match the kind.
 */
package app.compass;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import app.animation.ValueRounder;

import app.marker.MarkerSpan;
import app.marker.SpanHolder;

import java.util.WeakHashMap;

import app.view.TrimpUiUpdate;
import app.view.ViewCompatCache;

import app.core.LoadResult;

public final class CompassAnimatorListener extends ValueRounder {
    /**
     * Kind 0 expects a CompassView, 1 a SpanHolder, 2 a MarkerSpan, and any other value a
     * LoadResult whose span is a MarkerSpan; a mismatched target throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public CompassAnimatorListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationStart() {
        int mode = this.kind;
        Object obj = this.target;
        switch (mode) {
            // Kinds 1 and 2 make the view VISIBLE (0) before animating it, since an invisible view
            // would not show the animation; other kinds do nothing at start.
            case 1:
                ((SpanHolder) obj).marker.view.setVisibility(0);
                return;
            case 2:
                MarkerSpan markerSpan = (MarkerSpan) obj;
                markerSpan.view.setVisibility(0);
                // The parent is refreshed only when it is a View; a null or non-View parent is
                // skipped.
                if (markerSpan.view.getParent() instanceof View) {
                    View view = (View) markerSpan.view.getParent();
                    WeakHashMap viewTags = ViewCompatCache.tags;
                    TrimpUiUpdate.refresh(view);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onAnimationEnd() {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            // Kind 0 ends the fade started in CompassView.run: it drops the hardware layer set
            // there, leaves the view INVISIBLE (4), and clears its animator so updateBearing may
            // schedule another fade.
            case 0:
                CompassView compassView = (CompassView) obj;
                compassView.setLayerType(0, null);
                compassView.setVisibility(4);
                compassView.cancelAnimation();
                return;
            case 1:
                MarkerSpan markerSpan = ((SpanHolder) obj).marker;
                // The listener is detached before the animator reference is nulled, so the
                // finished animator cannot call back into this span again.
                markerSpan.view.setAlpha(1.0f);
                markerSpan.animator.setListener(null);
                markerSpan.animator = null;
                return;
            case 2:
                MarkerSpan directSpan = (MarkerSpan) obj;
                directSpan.view.setAlpha(1.0f);
                directSpan.animator.setListener(null);
                directSpan.animator = null;
                return;
            default:
                // Dismissal path: the view becomes GONE (8). It then either dismisses its popup
                // or, when there is none, refreshes the view's parent. After that it finishes the
                // view, releases the animator and refreshes the container.
                MarkerSpan resultSpan = (MarkerSpan) ((LoadResult) obj).span;
                resultSpan.view.setVisibility(8);
                PopupWindow popupWindow = resultSpan.popup;
                if (popupWindow != null) {
                    popupWindow.dismiss();
                } else if (resultSpan.view.getParent() instanceof View) {
                    View parentView = (View) resultSpan.view.getParent();
                    WeakHashMap parentTags = ViewCompatCache.tags;
                    TrimpUiUpdate.refresh(parentView);
                }
                resultSpan.view.finish();
                resultSpan.animator.setListener(null);
                resultSpan.animator = null;
                ViewGroup viewGroup = resultSpan.container;
                WeakHashMap containerTags = ViewCompatCache.tags;
                TrimpUiUpdate.refresh(viewGroup);
                return;
        }
    }
}
