/*
 * Receives activity results for the main screen and routes them by the action code set at
 * construction. Actions 0 and 1 start an export or a backup import from the returned Uri on a
 * fresh thread, and action 2 queues a CSV import on the shared executor. Action 3 starts a
 * follow-up task after the Health Connect permission dialog, action 5 handles the method settings
 * screen, and any other code, including 4, handles the global settings screen. Each file action
 * posts its in-progress message before the work starts.
 */
package app.transfer;

import android.content.Intent;
import android.net.Uri;

import app.log.AppLogger;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;

public final class MainActivityResultHandler implements androidx.activity.result.b, u0.j_2 {
    public final int action;
    public final MainActivity activity;

    public MainActivityResultHandler(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void b(Object result) {
        MainActivity activity = this.activity;
        int action = this.action;
        // The cast applies to every action. c is compared with -1, the value of
        // Activity.RESULT_OK, and d is read as the returned Intent.
        androidx.activity.result.a_2 result2 = (androidx.activity.result.a_2) result;
        switch (action) {
            case 0:
                int defaultIndex = MainActivity.DEFAULT_INDEX;
                // A cancelled pick, a missing Intent and a null Uri all end here without any
                // message.
                if (result2.c == -1) {
                    Intent intentData = result2.d;
                    if (intentData != null) {
                        Uri uri = intentData.getData();
                        if (uri != null) {
                            String messageExportInProgress = activity.getString(R.string.message_export_in_progress);
                            activity.runOnUiThread(new MessageTask(activity, messageExportInProgress, 1));

                            // ImportExportTask kind 0 performs the export on its own thread, off
                            // the UI thread.
                            new Thread(new ImportExportTask(activity, uri, 0)).start();
                        }
                    }
                }
                return;
            case 1:
                int defaultIndex2 = MainActivity.DEFAULT_INDEX;
                int resultCode = result2.c;
                Intent intentData2 = result2.d;
                AppLogger.info("MainActivity", "Import backup result: " + resultCode + ", data: " + intentData2);

                // Unlike the export branch, every failure path here is logged, which tells a
                // cancelled picker apart from a missing Uri.
                if (result2.c == -1 && intentData2 != null) {
                    Uri uri = intentData2.getData();
                    AppLogger.info("MainActivity", "Backup URI: " + uri);

                    if (uri != null) {
                        String messageImportInProgress = activity.getString(R.string.message_import_in_progress);
                        activity.runOnUiThread(new MessageTask(activity, messageImportInProgress, 1));

                        new Thread(new ImportExportTask(activity, uri, 1)).start();
                    } else {
                        AppLogger.warn("MainActivity", "Backup URI is null");
                    }
                } else {
                    AppLogger.info("MainActivity", "Import cancelled or failed, result code: " + result2.c);
                }
                return;
            case 2:
                int defaultIndex3 = MainActivity.DEFAULT_INDEX;
                if (result2.c == -1) {
                    Intent intentData3 = result2.d;
                    if (intentData3 != null) {
                        Uri uri = intentData3.getData();
                        if (uri != null) {
                            activity.runOnUiThread(new MessageTask(activity, "Importing CSV file...", 1));

                            // The CSV import goes through appComponents.executor instead of a new
                            // thread, so it shares that executor with any other work submitted to
                            // it.
                            activity.appComponents.executor.execute(new ImportExportTask(activity, uri, 2));
                        }
                    }
                }
                return;
            case 3:
                int defaultIndex4 = MainActivity.DEFAULT_INDEX;
                AppLogger.info("MainActivity", "Health Connect permission dialog completed");
                // Runs whatever the dialog's outcome, since c is not checked; MainUiTask kind 2
                // starts on its own thread.
                new Thread(new MainUiTask(activity, 2)).start();
                return;
            case 5:
                int defaultIndex5 = MainActivity.DEFAULT_INDEX;
                // Recalculation happens only on a -1 result, but the legend is refreshed even when
                // the method settings screen was cancelled.
                if (result2.c == -1) {
                    AppLogger.info("MainActivity", "Method settings saved, triggering recalculation");
                    activity.startPaiCalculation();
                }

                activity.refreshLegendIfExpanded();
                return;
            default:
                int defaultIndex6 = MainActivity.DEFAULT_INDEX;
                if (result2.c == -1) {
                    AppLogger.info("MainActivity", "Settings saved");
                    // On save, the settings are persisted first, then the device spinner is
                    // reloaded and the calculation restarted, in that order.
                    activity.appComponents.settingsStore.save();

                    activity.loadDevicesAndUpdateSpinner();

                    activity.startPaiCalculation();
                }

                activity.refreshLegendIfExpanded();
                return;
        }
    }
}
