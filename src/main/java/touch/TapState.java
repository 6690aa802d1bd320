package touch;

import android.graphics.PointF;

/** Press state of a view that reacts to double taps: whether the second tap is down, and where. */
public final class TapState {
    public boolean pressed;
    public PointF downPoint;
}
