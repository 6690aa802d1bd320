/*
 * Runs one of two follow-up steps for the ACWR settings screen, chosen by mode. Mode 0 reports
 * success and closes the activity. Any other mode reads the stored acute window, chronic window
 * and coupling mode, then posts an AcwrSettingsTask in mode 1 to the UI thread so that task can
 * show them.
 */
package org.cydarel.paiesque.settings;

import android.app.Activity;

/** Unified lambda replacement for AcwrSettingsActivity. */
public final class AcwrResultOrRefresh implements Runnable {
    public final int mode;
    public final AcwrSettingsActivity activity;

    public AcwrResultOrRefresh(AcwrSettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            // AcwrSettingsTask mode 0 posts this step only after all three writes, so the result
            // is set only once saving is done.
            case 0: {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
            }
            default: {
                AcwrSettingsActivity activity = this.activity;
                int acwr = activity.settings.getAcwrAcuteWindow();
                int chronic = activity.settings.getAcwrChronicWindow();
                String coupling = activity.settings.getAcwrCouplingMode();
                // The settings are read on whatever thread runs this step; only the widget updates
                // are posted to the UI thread.
                activity.runOnUiThread(new AcwrSettingsTask(activity, acwr, chronic, coupling, 1));
                break;
            }
        }
    }
}
