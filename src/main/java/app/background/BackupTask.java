/*
 * Runs a backup import (mode 0) or export (any other mode) for MainActivity as a Callable whose
 * Boolean result reports success. Both paths report progress through activity.onRangeResult(step,
 * total, text) and failures through activity.onError, so the activity is told the step count at
 * each stage. The import hands the Uri to BackupImporter and, only on success, resets the trimp,
 * rhr and hrv timestamps for every stored device and for the merged view. The export streams the
 * paiesque.db file to the Uri in 64 KB chunks.
 */
package app.background;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.backup.BackupImporter;
import app.log.AppLogger;
import app.trends.DataManager;
import app.trends.PaiesqueDbManager;

import org.cydarel.paiesque.MainActivity;

public final class BackupTask implements Callable {
    /**
     * 0 selects the import path; every other value selects the export path.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * The import source or export destination, opened through BackupImporter or the
     * ContentResolver.
     */
    public final Uri uri;

    public BackupTask(MainActivity activity, Uri uri, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final Object call() {
        Uri uri = this.uri;
        int mode = this.mode;
        MainActivity activity = this.activity;

        switch (mode) {
            case 0: {
                Context context = activity.getApplicationContext();
                AppLogger.debug("BackupImportManager", "=== Starting backup import from: " + uri + " ===");
                // Import progress counts two steps: 0 of 2 here, 1 after the DataManager is
                // obtained, and 2 on completion.
                activity.onRangeResult(0, 2, "Starting backup import");

                boolean isSuccess;
                try {
                    DataManager dataManager = DataManager.getInstance(context);
                    activity.onRangeResult(1, 2, "Importing data...");
                    PaiesqueDbManager dbManager = (PaiesqueDbManager) dataManager.dbManager;
                    BackupImporter importer = new BackupImporter(context, dbManager);
                    String error = importer.importBackup(uri);
                    // importBackup returns null on success, or otherwise an error message.
                    if (error == null) {
                        AppLogger.info("BackupImportManager", "Backup import completed successfully");
                        activity.onRangeResult(2, 2, "Import completed");
                        isSuccess = true;
                    } else {
                        AppLogger.error("BackupImportManager", "Import failed: " + error);
                        activity.onError(error);
                        isSuccess = false;
                    }
                } catch (Exception e) {
                    AppLogger.error("BackupImportManager", "Error importing backup", e);
                    activity.onError("Import failed: " + e.getMessage());
                    isSuccess = false;
                }

                if (isSuccess) {
                    // Reset timestamps for all devices
                    DataManager tsRepo = ((PaiesqueDbManager) activity.appContainer.dbManager).getTimestampRepository();
                    if (tsRepo == null) {
                        AppLogger.error("MainActivity","Cannot reset timestamps - repository not available");
                    } else {
                        // Reset for all existing devices
                        ArrayList<Integer> deviceIds = tsRepo.getAllDeviceIds();
                        // Each stored device id gets all three series cleared. Id -1 is not in
                        // this list and is handled separately below.
                        for (int deviceId : deviceIds) {
                            tsRepo.resetTimestamp(deviceId, "trimp");
                            tsRepo.resetTimestamp(deviceId, "rhr");
                            tsRepo.resetTimestamp(deviceId, "hrv");
                        }
            
                        // Also reset for merged device view (-1)
                        tsRepo.resetTimestamp(-1, "trimp");
                        tsRepo.resetTimestamp(-1, "rhr");
                        tsRepo.resetTimestamp(-1, "hrv");
            
                        AppLogger.debug("MainActivity","Reset all timestamps for " + deviceIds.size() + " devices and merged device");
                    }
                }
                return isSuccess;
            }
            default: {
                Context context = activity.getApplicationContext();
                AppLogger.debug("BackupExportManager", "=== Starting backup export to: " + uri + " ===");
                // Export progress counts three steps: preparing, exporting, and a finished message
                // at 3 of 3.
                activity.onRangeResult(0, 3, "Preparing backup export");

                boolean isSuccess = false;
                try {
                    // Get the database file
                    File dbFile = context.getDatabasePath("paiesque.db");
                    if (!dbFile.exists()) {
                        AppLogger.error("BackupExportManager", "Source database file does not exist: " + dbFile.getAbsolutePath());
                        activity.onError("No data to export - database not found");
                        // Returning false from inside the try skips the catch; the error has
                        // already been reported, so the caller only sees the false result.
                        return false;
                    }
                    long totalSize = dbFile.length();
                    AppLogger.debug("BackupExportManager", "Source database size: " + totalSize + " bytes");
                    // The size is shown in whole kilobytes, rounded down; for example, 5,000,000
                    // bytes shows as 4882 KB.
                    activity.onRangeResult(1, 3, "Exporting database (" + (totalSize / 1024) + " KB)");

                    // Copy the database file to the URI
                    ContentResolver resolver = context.getContentResolver();
                    try (FileInputStream inputStream = new FileInputStream(dbFile)) {
                        // Mode "wt" opens the target for writing and truncates any existing
                        // content, so a shorter backup does not leave old bytes at the end.
                        try (OutputStream outputStream = resolver.openOutputStream(uri, "wt")) {
                            // openOutputStream can return null for a provider, and this case is
                            // reported as a failure.
                            if (outputStream == null) {
                                AppLogger.error("BackupExportManager", "Failed to open output stream for URI: " + uri);
                                activity.onError("Failed to create backup file");
                                return false;
                            }
                            byte[] buffer = new byte[65536];
                            int bytesRead;
                            long totalBytesCopied = 0;

                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                                totalBytesCopied += bytesRead;

                                // Update progress periodically (every 1MB)
                                if (totalBytesCopied % (1024 * 1024) == 0) {
                                    long progress = (totalBytesCopied * 100) / totalSize;
                                    activity.onRangeResult(2, 3, "Exported " + (totalBytesCopied / (1024 * 1024)) + " MB of " + (totalSize / (1024 * 1024)) + " MB");
                                }
                            }

                            // Buffered bytes are pushed to the provider before the stream is
                            // closed by try-with-resources.
                            outputStream.flush();
                        }
                    }
                    AppLogger.info("BackupExportManager", "Backup export completed successfully: " + totalSize + " bytes");
                    activity.onRangeResult(3, 3, "Backup completed successfully");
                    isSuccess = true;
                } catch (Exception e) {
                    AppLogger.error("BackupExportManager", "Error exporting backup", e);
                    activity.onError("Export failed: " + e.getMessage());
                    isSuccess = false;
                }
                return isSuccess;
            }
        }
    }
}
