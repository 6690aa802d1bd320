package app.callbacks;

import androidx.activity.OnBackPressedCallback;

/**
 * Back handler that consumes the back gesture and does nothing, so the screen cannot be left
 * while it is enabled.
 */
public final class DailyMarker extends OnBackPressedCallback {
    public DailyMarker(boolean enabled) {
        super(enabled);
    }

    @Override
    public void handleOnBackPressed() {
        // Consumed: back does nothing while this callback is enabled.
    }
}
