/*
 * Keeps a pair of switches from both being on, and refreshes chart settings on every change. When
 * the watched button turns on and the paired toggle is already on, the toggle is switched off
 * first. The shared SettingsUpdater then runs. Both selector branches do the same thing.
 */
package app.chart2;

import android.widget.CompoundButton;

import ui.LabResultsSwitch;

public final class ExclusiveCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int selector;
    public final LabResultsSwitch toggle;
    public final SettingsUpdater action;

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (selector) {
            case 0:
                if (isChecked) {
                    LabResultsSwitch toggle = this.toggle;
                    if (toggle.isChecked()) {
                        toggle.setChecked(false);
                    }
                }
                // Runs on unchecking as well, so turning a switch off also rebuilds the settings.
                this.action.run();
                return;
            default:
                if (isChecked) {
                    LabResultsSwitch toggle = this.toggle;
                    if (toggle.isChecked()) {
                        toggle.setChecked(false);
                    }
                }
                this.action.run();
                return;
        }
    }

    public ExclusiveCheckListener(LabResultsSwitch toggle, SettingsUpdater action, int selector) {
        this.selector = selector;
        this.toggle = toggle;
        this.action = action;
    }
}
