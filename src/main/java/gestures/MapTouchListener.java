package gestures;

import android.view.MotionEvent;
import android.view.View;

import app.analysis.MapHelper;

/**
 * Touch listener of the offline map view: lets the helper's gesture detector see every event
 * (marker taps) and returns false so the map view still pans and zooms.
 */
public final class MapTouchListener implements View.OnTouchListener {
    public final int kind;
    public final MapHelper helper;

    public MapTouchListener(int kind, MapHelper helper) {
        this.kind = kind;
        this.helper = helper;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (helper.gestureDetector != null) {
            helper.gestureDetector.onTouchEvent(event);
        }
        return false;
    }
}
