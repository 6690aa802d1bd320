package app.analysis;

import android.view.View;

import com.google.android.material.button.MaterialButton;

import app.overlay.OverlayDrawable;
import app.overlay.OverlayState;

/**
 * Sets the overlay's offsets to half the laid-out size minus {@code begin}
 * and re-anchors it on the button.
 */
public final class CenterInsetListener implements View.OnLayoutChangeListener {

    public final OverlayDrawable owner;
    public final int begin;
    public final MaterialButton button;

    public CenterInsetListener(OverlayDrawable owner, int begin, MaterialButton button) {
        this.owner = owner;
        this.begin = begin;
        this.button = button;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Width 300 px with begin 40 gives 150 − 40 = 110. A begin above half the width clamps to
        // 0 instead of going negative.
        int viewportWidth = (right - left) / 2;

        int inset = Math.max(0, viewportWidth - this.begin);
        OverlayDrawable mapProjector = this.owner;
        OverlayState layout = mapProjector.state;
        // Each pair sets overrides and current to the same value before updateBounds, so the two
        // never disagree during a recompute.
        layout.overrides.horizontalOffset = inset;
        layout.current.horizontalOffset = inset;
        mapProjector.updateBounds();
        layout.overrides.horizontalTextOffset = inset;
        layout.current.horizontalTextOffset = inset;
        mapProjector.updateBounds();

        // Height uses the same rule as width; height 200 with begin 40 gives 60.
        int insetY = Math.max(0, (bottom - top) / 2 - this.begin);
        OverlayState layout2 = mapProjector.state;
        layout2.overrides.verticalOffset = insetY;
        layout2.current.verticalOffset = insetY;
        mapProjector.updateBounds();
        layout2.overrides.verticalTextOffset = insetY;
        layout2.current.verticalTextOffset = insetY;
        mapProjector.updateBounds();
        // Anchoring comes last, after all four offsets are in place.
        mapProjector.anchorTo(this.button, null);
    }
}
