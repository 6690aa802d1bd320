/*
 * Writes the given points with ExportUtils.writeGpx into a "shared" folder under the app cache,
 * naming the file by the track start time. It then posts the outcome to the activity's UI thread.
 * On success that is a DispatchTask carrying the file's content URI. If the file could not be
 * written, it is an ActivityActionRunnable with code 2. If the URI lookup throws, it is a
 * ToastErrorTask.
 */
package app.analysis;

import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.device.ExportUtils;
import app.listeners2.DispatchTask;
import app.log.AppLogger;
import org.cydarel.paiesque.analysis.AnalysisActivity;

/** Writes the visible range as a GPX file into the cache and hands its content URI to the activity. */
public final class ExportGpxTask implements Runnable {
    public final AnalysisActivity activity;
    public final ArrayList points;
    public final String trackName;
    public final long startTime;

    public ExportGpxTask(
            AnalysisActivity activity,
            ArrayList points,
            String trackName,
            long startTime
    ) {
        this.activity = activity;
        this.points = points;
        this.trackName = trackName;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        AnalysisActivity activity = this.activity;
        ArrayList points = this.points;
        String trackName = this.trackName;
        long startTime = this.startTime;
        File out = null;
        try {
            File cacheDir = new File(activity.getCacheDir(), "shared");
            // If the folder is missing and cannot be created, the failure is logged and the run
            // ends through the failure path.
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                AppLogger.warn("AnalysisActivity", "Cannot create cache/shared directory");
                out = null;
            } else {
                // The name has second resolution, and FileOutputStream truncates an existing file,
                // so two exports with the same start time share one file.
                String filename = "Paiesque_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                        .format(new Date(startTime)) + ".gpx";
                File gpxFile = new File(cacheDir, filename);
                String userUuid = activity.trackController.store.getUserUuid();
                // The stream is closed before the size below is logged, so the logged length
                // includes everything written.
                try (FileOutputStream fos = new FileOutputStream(gpxFile)) {
                    ExportUtils.writeGpx(points, fos, trackName, userUuid);
                }
                AppLogger.info("AnalysisActivity", "Wrote visible range GPX: "
                        + gpxFile.getAbsolutePath()
                        + " (" + points.size() + " samples, " + gpxFile.length() + " bytes)");
                out = gpxFile;
            }
        } catch (Exception e) {
            AppLogger.error("AnalysisActivity", "writeVisibleRangeGpx failed", e);
            out = null;
        }
        File gpxFile = out;
        if (gpxFile == null) {
            activity.runOnUiThread(new ActivityActionRunnable(activity, 2));
            return;
        }
        try {
            // The authority is the package name plus ".fileprovider". getUriForFile throws when
            // the file lies outside the provider's configured paths, and that case ends in the
            // error toast below.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", gpxFile);
            activity.runOnUiThread(
                    new DispatchTask(activity,
                            19, uri));
        } catch (Exception e) {
            AppLogger.error("AnalysisActivity", "FileProvider.getUriForFile failed", e);
            activity.runOnUiThread(
                    new ToastErrorTask(activity, e, 0));
        }
    }
}
