/*
 * Keeps a badge centered over its anchor as the watched view changes size. On each layout change
 * it takes half the new width and half the new height, subtracts begin, and clamps the result at
 * zero. It writes that value to both the with-text and without-text offsets on each axis, then
 * recomputes the badge position against the button.
 */
package app.analysis;

import android.view.View;

import com.google.android.material.button.MaterialButton;

import android.widget.FrameLayout;

import com.google.android.material.badge.BadgeDrawable;

/**
 * Sets the overlay's offsets to half the laid-out size minus {@code begin}
 * and re-anchors it on the button.
 */
public final class CenterInsetListener implements View.OnLayoutChangeListener {

    public final BadgeDrawable owner;
    /**
     * Amount subtracted from each half-dimension before it becomes an offset.
     */
    public final int begin;
    public final MaterialButton button;

    public CenterInsetListener(BadgeDrawable owner, int begin, MaterialButton button) {
        this.owner = owner;
        this.begin = begin;
        this.button = button;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Example: a width of 100 gives 50; with begin 20 the horizontal offset is 30, and with
        // begin 70 the clamp turns -20 into 0.
        int viewportWidth = (right - left) / 2;

        int inset = Math.max(0, viewportWidth - this.begin);
        BadgeDrawable mapProjector = this.owner;
        mapProjector.setHorizontalOffsetWithoutText(inset);
        // Both the with-text and without-text variants are set, so the offset stays the same
        // whether or not the badge shows a number.
        mapProjector.setHorizontalOffsetWithText(inset);

        int insetY = Math.max(0, (bottom - top) / 2 - this.begin);
        mapProjector.setVerticalOffsetWithoutText(insetY);
        mapProjector.setVerticalOffsetWithText(insetY);
        // This has to come after the offset setters so the badge bounds are recomputed with the
        // new values.
        mapProjector.updateBadgeCoordinates(this.button, (FrameLayout) null);
    }
}
