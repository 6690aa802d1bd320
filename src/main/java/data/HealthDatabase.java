package data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.time.LocalDate;
import java.util.TreeMap;

import app.log.AppLogger;
import app.trends.PaiesqueDbManager;

/**
 * Heart-rate reads for the zone screens, over the app's PaiesqueDbManager (paiesque.db).
 */
public final class HealthDatabase {
    public final PaiesqueDbManager dbManager;

    public HealthDatabase(PaiesqueDbManager dbManager) {
        this.dbManager = dbManager;
    }

    /** Can be null when the database cannot be opened. */
    public SQLiteDatabase getDatabase() {
        return dbManager.getDatabase();
    }

    /** Daily resting HR of one device by date; empty when there is none. */
    public TreeMap<LocalDate, Integer> getRestingHrHistory(int deviceId) {
        return dbManager.loadRhrHistory(deviceId);
    }

    /** The highest recorded heart rate over all devices; 0 when there are no samples. */
    public int getMeasuredMaxHr() {
        return getMeasuredMaxHr(-1);
    }

    /** The highest recorded heart rate of one device (-1: all devices); 0 when there are no samples. */
    public int getMeasuredMaxHr(int deviceId) {
        SQLiteDatabase database = getDatabase();
        if (database == null) {
            return 0;
        }
        try (Cursor cursor = deviceId == -1
                ? database.rawQuery("SELECT MAX(HEART_RATE) FROM heart_rate_samples", null)
                : database.rawQuery("SELECT MAX(HEART_RATE) FROM heart_rate_samples WHERE DEVICE_ID = ?",
                        new String[]{String.valueOf(deviceId)})) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : 0;
        }
    }

    /** The device with the most recent daily resting HR; -1 when there is none. */
    public int getLatestRhrDeviceId() {
        SQLiteDatabase database = getDatabase();
        if (database == null) {
            return -1;
        }
        try (Cursor cursor = database.rawQuery("SELECT DEVICE_ID FROM daily_rhr ORDER BY LOCAL_DATE DESC LIMIT 1", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } catch (Exception e) {
            AppLogger.error("HealthDatabase", "Error finding the latest resting HR device", e);
            return -1;
        }
    }
}
