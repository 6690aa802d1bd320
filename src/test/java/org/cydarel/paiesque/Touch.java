/*
 * Builds synthetic MotionEvents for tests. The slide methods turn a value into an x on the track
 * and send a down/up pair straight to the slider's onTouchEvent. If the slider has no width yet,
 * it is first laid out at 1000 px. pinch and pan send multi-finger sequences through
 * dispatchTouchEvent, all built by touch() with every finger at half the view's height. tap sends
 * a single-finger down/up pair.
 */
package org.cydarel.paiesque;

import android.os.SystemClock;
import android.view.MotionEvent;

import android.view.View;

import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;

/** For tests: moves a Material slider the way a finger does, so its listeners see fromUser; pinches, pans and taps a view. */
public final class Touch {
    private Touch() {
    }

    public static void slide(Slider slider, float value) {
        layOut(slider);
        // The x is the side padding plus the value's fraction of the range times the track width.
        // For example, range 0–100, value 25, padding 20 and width 960 give 20 + 0.25·960 = 260.
        press(slider, slider.getTrackSidePadding() + (value - slider.getValueFrom()) / (slider.getValueTo() - slider.getValueFrom()) * slider.getTrackWidth());
    }

    /** Moves the thumb nearest to value there. */
    public static void slide(RangeSlider slider, float value) {
        layOut(slider);
        press(slider, slider.getTrackSidePadding() + (value - slider.getValueFrom()) / (slider.getValueTo() - slider.getValueFrom()) * slider.getTrackWidth());
    }

    /** Spreads two fingers apart from the middle of the view. */
    public static void pinch(View view) {
        float mid = view.getWidth() / 2f;
        view.dispatchTouchEvent(touch(view, MotionEvent.ACTION_DOWN, mid - 20));
        // Pointer index 1 is shifted into the action so the event says the second finger went
        // down.
        view.dispatchTouchEvent(touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), mid - 20, mid + 20));
        // Each move spreads the fingers 10 px further apart on each side. The tenth move leaves
        // them at mid ± 120, which the pointer-up then repeats.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(touch(view, MotionEvent.ACTION_MOVE, mid - 20 - 10 * i, mid + 20 + 10 * i));
        }
        view.dispatchTouchEvent(touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), mid - 120, mid + 120));
        view.dispatchTouchEvent(touch(view, MotionEvent.ACTION_UP, mid - 120));
    }

    /** Drags two fingers dx px to the right (a pan), from near the view's left edge. */
    public static void pan(View view, float dx) {
        view.dispatchTouchEvent(touch(view, MotionEvent.ACTION_DOWN, 40));
        view.dispatchTouchEvent(touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 80));
        // Both fingers move dx/20 per step and keep their 40 px gap, so the gesture pans without
        // scaling and ends exactly dx further right.
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(touch(view, MotionEvent.ACTION_MOVE, 40 + dx * i / 20, 80 + dx * i / 20));
        }
        view.dispatchTouchEvent(touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40 + dx, 80 + dx));
        view.dispatchTouchEvent(touch(view, MotionEvent.ACTION_UP, 40 + dx));
    }

    /** A tap at x, y of the view. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event keeps the down time t and comes 50 ms later, so together they read as one
        // short press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Fingers at xs, halfway down the view. */
    private static MotionEvent touch(View view, int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0..n-1 match the array index, which the pointer-index bits in the action
            // refer to.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = view.getHeight() / 2f;
        }
        long now = SystemClock.uptimeMillis();
        // Pointer count comes from xs. Meta and button state are 0, precision is 1 on both axes,
        // and device, edge flags, source and flags are 0.
        return MotionEvent.obtain(now, now, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void layOut(View slider) {
        // Only lays out a view that has no width, so a slider already laid out keeps its size. The
        // layout uses an exact 1000 px width and lets the slider choose its own height.
        if (slider.getWidth() == 0) {
            slider.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            slider.layout(0, 0, 1000, slider.getMeasuredHeight());
        }
    }

    private static void press(View slider, float x) {
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        // The events go straight to onTouchEvent rather than through dispatch, and the up at the
        // same x ends the drag there.
        slider.onTouchEvent(down);
        slider.onTouchEvent(up);
        // Both events are returned to the pool once the slider has handled them.
        down.recycle();
        up.recycle();
    }
}
