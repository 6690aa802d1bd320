/*
 * Handles taps on HealthConnectStep's cards and buttons by option number: 0 selects Health Connect
 * and requests its permissions, 2 selects the backup and opens a file picker, and 1, 3 and any
 * other value only select source 0, 1 or 2.
 */
package app.listeners2;

import android.view.View;
import android.widget.Toast;

import app.dispatch.EventDispatcher;
import app.log.AppLogger;
import app.runnables.DispatchRunnable;

import org.cydarel.paiesque.onboarding.SetupWizardActivity;

/** Closure-Relikt: bindet eine Optionskarte oder Button an Schritt und State. */
public final class WizardOptionClickListener implements View.OnClickListener {
    public WizardOptionClickListener(HealthConnectStep hcs, SetupProfile st, int source) {
        this.option = source;
        this.step = hcs;
        this.state = st;
    }

    public final void onClick(View v) {
        switch (this.option) {
            case 0:
                HealthConnectStep hcs = step;
                SetupProfile st = state;
                hcs.selectOption(st, 0);
                SetupWizardActivity activity = (SetupWizardActivity) hcs.host;
                // The follow-up is stored on the activity before the launch; a launch failure is
                // logged and shown as a long toast, leaving Health Connect selected.
                activity.dispatchTask = new DispatchRunnable(22, hcs);
                try {
                    activity.launcher.launch(new androidx.emoji2.text.n_2(activity, 5).j());
                } catch (Exception ex) {
                    AppLogger.error("SetupWizard", "Health Connect permission request failed", ex);
                    Toast.makeText(activity, "Health Connect could not be opened", 1).show();
                }
                return;
            case 1:
                hcs = step;
                st = state;
                hcs.selectOption(st, 0);
                return;
            case 2:
                hcs = step;
                st = state;
                hcs.selectOption(st, 1);
                activity = (SetupWizardActivity) hcs.host;
                // As with option 0, the follow-up carrying the profile is stored before the picker
                // is launched.
                activity.draftSaver = new EventDispatcher(hcs, 26, st);
                try {
                    // Accepts the SQLite MIME types plus application/octet-stream; if no picker
                    // can be launched only a toast appears and the backup stays selected.
                    activity.importLauncher.launch(new String[]{"application/x-sqlite3", "application/octet-stream", "application/vnd.sqlite3", "application/sqlite3"});
                } catch (Exception ex) {
                    Toast.makeText(activity, "No file picker available", 1).show();
                }
                return;
            case 3:
                hcs = step;
                st = state;
                hcs.selectOption(st, 1);
                return;
            default:
                hcs = step;
                st = state;
                hcs.selectOption(st, 2);
                return;
        }
    }

    public final int option;
    public final HealthConnectStep step;
    public final SetupProfile state;
}
