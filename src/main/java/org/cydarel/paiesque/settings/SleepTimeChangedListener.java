/*
 * Refreshes the activity's sleep summary on every time change; both variants behave the same, and
 * the reported hour and minute are ignored.
 */
package org.cydarel.paiesque.settings;

/**
 * Updates the sleep summary when a time picker changes.
 */
public final class SleepTimeChangedListener implements android.widget.TimePicker.OnTimeChangedListener {
    public SleepTimeChangedListener(SleepSettingsActivity receiver, int variant) {
        this.variant = variant;
        this.receiver = receiver;
    }

    public final int variant;
    public final SleepSettingsActivity receiver;

    @Override
    public final void onTimeChanged(android.widget.TimePicker view, int hourOfDay, int minute) {
        switch (variant) {
            case 0 -> receiver.updateSummary();
            default -> receiver.updateSummary();
        }
    }
}
