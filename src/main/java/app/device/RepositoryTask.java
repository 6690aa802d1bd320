/*
 * Runs one RecordingRepository job chosen by taskType. Type 0 resets the cache, and type 1 fills
 * empty canonical_name values in the devices table. Type 2 hands a sample flush to the executor
 * and re-arms the delayed flush task, and any other type flushes samples on the calling thread.
 */
package app.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.util.concurrent.Executor;
import app.log.AppLogger;
import app.share.DeviceNameResolver;

public final class RepositoryTask implements Runnable {
    public final int taskType;
    public final RecordingRepository repository;

    public RepositoryTask(RecordingRepository recordingRepository, int i) {
        this.taskType = i;
        this.repository = recordingRepository;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0:
                this.repository.resetCache();
                return;
            case 1:
                RecordingRepository recordingRepository = this.repository;
                try {
                    SQLiteDatabase db = recordingRepository.getDatabase();
                    int nullCount = 0;
                    // Counts rows whose canonical_name is NULL or empty first, so nothing further
                    // is done when there are none.
                    try (Cursor countCursor = db.rawQuery("SELECT COUNT(*) FROM devices WHERE canonical_name IS NULL OR canonical_name = ''", null)) {
                        if (countCursor.moveToFirst()) {
                            nullCount = countCursor.getInt(0);
                        }
                    }
                    if (nullCount == 0) {
                        return;
                    }
                    AppLogger.info("RecordingRepository", "Backfilling canonical_name for " + nullCount + " devices");
                    new DeviceNameResolver((Context) recordingRepository.appContext);
                    // All updates share one transaction. endTransaction commits only after
                    // setTransactionSuccessful, so an exception partway through leaves every row
                    // unchanged.
                    db.beginTransaction();
                    try {
                        try (Cursor devices = db.rawQuery("SELECT device_id, advertising_name, manufacturer, model FROM devices WHERE canonical_name IS NULL OR canonical_name = ''", null)) {
                            while (devices.moveToNext()) {
                                long deviceId = devices.getLong(0);
                                // The name is picked from advertising name, manufacturer and
                                // model, with null in the second position. Each row is then
                                // updated by its device_id.
                                String canonical = DeviceNameResolver.pickDeviceName(devices.getString(1), (String) null, devices.getString(2), devices.getString(3));
                                ContentValues values = new ContentValues();
                                values.put("canonical_name", canonical);
                                db.update("devices", values, "device_id = ?", new String[]{String.valueOf(deviceId)});
                            }
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    AppLogger.info("RecordingRepository", "Backfill of canonical_name complete");
                } catch (Exception e) {
                    AppLogger.error("RecordingRepository", "Error backfilling canonical names", e);
                }
                return;
            case 2:
                RecordingRepository recordingRepository2 = this.repository;
                ((Executor) recordingRepository2.executor).execute(new RepositoryTask(recordingRepository2, 3));
                Handler handler = (Handler) recordingRepository2.flushHandler;
                if (handler != null) {
                    // Removing before posting leaves at most one pending flushTask, which is
                    // pushed back to 5000 ms from now.
                    handler.removeCallbacks((RepositoryTask) recordingRepository2.flushTask);
                    ((Handler) recordingRepository2.flushHandler).postDelayed((RepositoryTask) recordingRepository2.flushTask, 5000L);
                    return;
                }
                return;
            default:
                this.repository.flushSamples();
                return;
        }
    }
}
