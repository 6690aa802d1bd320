/*
 * Callback object that an AnalysisActivity hands to several APIs: it receives session summaries,
 * re-filters live-mode samples to a time window, and handles activity results for an import pick
 * and an export folder pick. The int given at construction selects the branch of onActivityResult:
 * mode 5 handles the import pick and every other mode the export pick. All work reads and writes
 * fields of the shared activity, and file work is handed to the disk I/O executor instead of
 * running on the calling thread.
 */
package app.analysis;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.concurrent.AppExecutors;
import app.log.AppLogger;
import app.task.BackgroundTask;
import org.cydarel.paiesque.analysis.AnalysisActivity;

public final class AnalysisActivityListener implements ResultCallback, CursorListener, SessionCallback, androidx.activity.result.ActivityResultCallback {
    public final int mode;
    public final AnalysisActivity activity;

    public AnalysisActivityListener(AnalysisActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void onResult(SessionSummary summary) {
        // Summaries that arrive before the activity is ready are dropped, so they never reach a
        // chart that is not built yet.
        if (!this.activity.isReady) return;
        this.activity.chartController.bindTrimpSummary(summary);
    }

    /**
     * Both bounds are inclusive. In live mode, samples with a timestamp in [cutoffStart,
     * cutoffEnd] are copied and sent for recomputation, with a new mode-1 listener whose onResult
     * binds the summary. For example, with bounds 100..200 the samples at 100 and 200 are kept and
     * the one at 201 is dropped. Outside live mode the activity redraws its own track instead.
     */
    public final void filterAndShow(long cutoffStart, long cutoffEnd) {
        if (this.activity.liveMode) {
            List<HeartRateSample> snapshot = this.activity.liveModeController.chartSamples;
            // With no live samples there is nothing to filter, and the chart is left as it is.
            if (snapshot == null || snapshot.isEmpty()) return;

            ArrayList<HeartRateSample> filtered = new ArrayList<>();
            for (HeartRateSample s : snapshot) {
                if (s.timestamp >= cutoffStart && s.timestamp <= cutoffEnd) {
                    filtered.add(s);
                }
            }
            if (filtered.isEmpty()) {
                // An empty window clears the summary by binding null instead of dispatching an
                // empty list.
                this.activity.chartController.bindTrimpSummary(null);
            } else {
                this.activity.trackController.dispatchSamples(filtered, this.activity.heartRateMax, new AnalysisActivityListener(this.activity, 1));
            }
        } else {
            this.activity.updateVisibleTrack();
        }
    }

    @Override
    public final void onActivityResult(Object obj) {
        int i = this.mode;
        androidx.activity.result.ActivityResult activityResult = (androidx.activity.result.ActivityResult) obj;
        switch (i) {
            case 5:
                // Every result, success or cancel, uses up one pending import attempt; Math.max
                // keeps the counter from going below zero.
                this.activity.importAttempts = Math.max(0, this.activity.importAttempts - 1);
                // -1 is Activity.RESULT_OK. Any other code, a null Intent or a null Uri ends the
                // call without importing.
                if (activityResult.getResultCode() == -1) {
                    Intent data = activityResult.getData();
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            AppExecutors.get().diskIO.execute(new BackgroundTask(this.activity, uri, false, 4));
                            break;
                        }
                    }
                }
                break;
            default:
                this.activity.importAttempts = Math.max(0, this.activity.importAttempts - 1);
                if (activityResult.getResultCode() == -1) {
                    Intent data = activityResult.getData();
                    if (data != null) {
                        Uri uri = data.getData();
                        // Export runs only while a session and its items are still pending. A null
                        // Uri or missing pending data returns without clearing them.
                        if (uri != null && this.activity.pendingSession != null && this.activity.pendingItems != null) {
                            try {
                                // Read and write access is persisted so the folder can be written
                                // later. If this throws, the user gets a toast and the pending
                                // export is kept.
                                this.activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } catch (Exception e) {
                                AppLogger.error("AnalysisActivity", "Failed to persist export folder permission", e);
                                Toast.makeText(this.activity, "Cannot write to selected folder", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The fixed pattern and Locale.US make each timestamp a 15-character
                            // digits_digits string, whatever the device locale.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                            String saveStr = sdf.format(new Date(this.activity.lastSaveTime));
                            String refreshStr = sdf.format(new Date(this.activity.lastRefreshTime));
                            String sessionLabel = this.activity.pendingSession.getName();
                            // Every character outside ASCII letters and digits becomes an
                            // underscore, so "Run #2" becomes "Run__2".
                            String safeLabel = sessionLabel.replaceAll("[^a-zA-Z0-9]", "_");
                            final String baseName = "Paiesque_Export_" + safeLabel + "_" + saveStr + "_" + refreshStr;
                            AppExecutors.get().diskIO.execute(new androidx.emoji2.text.l_2(this.activity, uri, baseName, 17));
                        }
                        return;
                    }
                }
                // Reached on cancel, or on OK with no Intent. The pending export is discarded.
                this.activity.pendingSession = null;
                this.activity.pendingItems = null;
                break;
        }
    }
}
