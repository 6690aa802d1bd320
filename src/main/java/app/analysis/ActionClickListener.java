/*
 * Handles a dialog button press for the analysis screen by launching one of two screens, chosen by
 * the action code captured at construction. Action 0 opens the system app-details page for this
 * package, and any other code opens SharingSettingsActivity. A launch failure in the settings
 * branch is caught and logged, so it leaves the dialog handler without an exception.
 */
package app.analysis;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.log.AppLogger;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.settings.SharingSettingsActivity;

/**
 * DialogInterface.OnClickListener for activity actions. Each instance captures
 * the action type and activity reference.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the onClick branch: 0 means system settings, and every other value means sharing
     * settings.
     */
    public final int action;
    public final AnalysisActivity activity;

    public ActionClickListener(AnalysisActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * The which argument is ignored, so every button of the dialog behaves the same for a given
     * action.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int action = this.action;
        AnalysisActivity activity = this.activity;
        switch (action) {
            case 0:
                {
                    // Open the app's system settings page
                    try {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        // The package: URI narrows the details screen to this app rather than a
                        // list of apps.
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        // Any exception from building or starting the intent ends here and is only
                        // logged.
                        AppLogger.error("AnalysisActivity", "Cannot open settings", e);
                    }
                    return;
                }
            default:
                {
                    // This branch has no catch, so a failure to start SharingSettingsActivity
                    // propagates to the dialog caller.
                    Activity host = activity;
                    host.startActivity(new Intent(host, SharingSettingsActivity.class));
                    return;
                }
        }
    }
}
