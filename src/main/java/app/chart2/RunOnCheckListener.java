/*
 * Check listener that runs the shared SettingsUpdater each time a switch changes, whether it turns
 * on or off. Every selector value takes the same path, so the selector has no effect on behaviour.
 */
package app.chart2;

import android.widget.CompoundButton;

public final class RunOnCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int selector;
    public final SettingsUpdater action;

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (selector) {
            case 0:
                this.action.run();
                return;
            case 1:
                this.action.run();
                return;
            case 2:
                this.action.run();
                return;
            case 3:
                this.action.run();
                return;
            case 4:
                this.action.run();
                return;
            default:
                this.action.run();
                return;
        }
    }

    public RunOnCheckListener(SettingsUpdater action, int selector) {
        this.selector = selector;
        this.action = action;
    }
}
