package org.cydarel.paiesque;

import android.os.SystemClock;
import android.view.MotionEvent;

import android.view.View;

import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;

/** For tests: moves a Material slider the way a finger does, so its listeners see fromUser. */
public final class Touch {
    private Touch() {
    }

    public static void slide(Slider slider, float value) {
        layOut(slider);
        press(slider, slider.getTrackSidePadding() + (value - slider.getValueFrom()) / (slider.getValueTo() - slider.getValueFrom()) * slider.getTrackWidth());
    }

    /** Moves the thumb nearest to value there. */
    public static void slide(RangeSlider slider, float value) {
        layOut(slider);
        press(slider, slider.getTrackSidePadding() + (value - slider.getValueFrom()) / (slider.getValueTo() - slider.getValueFrom()) * slider.getTrackWidth());
    }

    private static void layOut(View slider) {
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
        slider.onTouchEvent(down);
        slider.onTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
