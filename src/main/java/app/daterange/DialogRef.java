package app.daterange;

import com.google.android.material.slider.Slider;

// Holds the dialog; registered in the history slider's listener list
public final class DialogRef implements Slider.OnSliderTouchListener {
    public final DateRangeDialog dialog;

    /**
     * One is created per dialog build, next to its HistorySliderListener.
     */
    public DialogRef(DateRangeDialog dialog) {
        this.dialog = dialog;
    }

    /** A new drag starts its own speed history (HistorySliderListener seeds it on the first move). */
    @Override
    public void onStartTrackingTouch(Slider slider) {
        dialog.historyStarted = false;
    }

    /** A finished drag's speed does not carry over to the next one. */
    @Override
    public void onStopTrackingTouch(Slider slider) {
        dialog.historyStarted = false;
    }
}
