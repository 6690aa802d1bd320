/*
 * Carries out one of three jobs on a target object, chosen by mode. Mode 0 writes the acute
 * window, chronic window and coupling mode into the activity's SettingsStore, then posts
 * AcwrResultOrRefresh mode 0 to close the screen. Mode 1 puts the same three values onto the
 * sliders, radio buttons and labels; AcwrResultOrRefresh builds this mode after reading the stored
 * values. Any other mode passes the values to DataManager.updateProgress. The DataManager
 * constructor always sets mode 2, while the activity constructor takes the mode as given.
 */
package org.cydarel.paiesque.settings;

import app.core.SettingsStore;
import app.trends.DataManager;

/** Unified lambda replacement for AcwrSettingsActivity and DataManager. */
public final class AcwrSettingsTask implements Runnable {
    public final int mode;
    /**
     * Holds an AcwrSettingsActivity for modes 0 and 1 and a DataManager otherwise; run() casts it
     * by mode, so a mode that does not match the target type throws ClassCastException.
     */
    public final Object target;
    public final String couplingMode;
    public final int acuteWindow;
    public final int chronicWindow;

    /**
     * Reuses the activity fields: clientId goes into couplingMode, streakTarget into acuteWindow
     * and ctlTarget into chronicWindow, and run() passes them back in that order to
     * updateProgress.
     */
    public AcwrSettingsTask(DataManager target, String clientId, int streakTarget, int ctlTarget) {
        this.mode = 2;
        this.target = target;
        this.couplingMode = clientId;
        this.acuteWindow = streakTarget;
        this.chronicWindow = ctlTarget;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                AcwrSettingsActivity activity = (AcwrSettingsActivity) target;
                SettingsStore settings = activity.settings;
                // Each setting is compared and written under the store's lock, and
                // resetTrimpTimestamps runs only when that value actually changed, so saving
                // unchanged values leaves the timestamps alone.
                synchronized (settings) {
                    if (acuteWindow != settings.getAcwrAcuteWindow()) {
                        settings.putIntSetting(acuteWindow, "acwr_acute_window", "acwr");
                        settings.resetTrimpTimestamps();
                    }
                }
                synchronized (settings) {
                    if (chronicWindow != settings.getAcwrChronicWindow()) {
                        settings.putIntSetting(chronicWindow, "acwr_chronic_window", "acwr");
                        settings.resetTrimpTimestamps();
                    }
                }
                synchronized (settings) {
                    // couplingMode must not be null here, or equals throws NullPointerException.
                    if (!couplingMode.equals(settings.getAcwrCouplingMode())) {
                        settings.putStringSetting("acwr_coupling_mode", couplingMode, "acwr");
                        settings.resetTrimpTimestamps();
                    }
                }
                // The finish step is posted after every write above has completed.
                activity.runOnUiThread(new AcwrResultOrRefresh(activity, 0));
                return;
            }
            case 1: {
                AcwrSettingsActivity activity = (AcwrSettingsActivity) target;
                activity.acuteSlider.setValue(acuteWindow);
                activity.chronicSlider.setValue(chronicWindow);
                // Any value other than "uncoupled", including null, selects the coupled radio.
                if ("uncoupled".equals(couplingMode)) {
                    activity.uncoupledRadio.setChecked(true);
                } else {
                    activity.coupledRadio.setChecked(true);
                }
                activity.setAcuteDisplay(acuteWindow);
                activity.setChronicDisplay(chronicWindow);
                return;
            }
            default: {
                ((DataManager) target).updateProgress(couplingMode, acuteWindow, chronicWindow, null);
                return;
            }
        }
    }

    public AcwrSettingsTask(AcwrSettingsActivity activity, int acuteWindow, int chronicWindow, String couplingMode, int mode) {
        this.mode = mode;
        this.target = activity;
        this.acuteWindow = acuteWindow;
        this.chronicWindow = chronicWindow;
        this.couplingMode = couplingMode;
    }
}
