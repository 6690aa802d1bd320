package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.cydarel.paiesque.MainActivity;

/**
 * A holder whose role the constructor picks:
 * - an activity's helper, new DeviceDao(activity): CSV-export progress for MainActivity, and the
 *   progress lines of MigrationActivity's device migration (through formatter);
 * - MainActivity's menu handler (kind 9), host set in onCreate;
 * - a sample source for the analysis screen: a name and its samples;
 * - a window-insets pair (insetsController, plus the view helper in extra);
 * - a list node (kind 11) linked through next.
 * The statics copy devices and samples into the rebuilt database during the migration.
 */
public final class DeviceDao {
    public final int kind;
    public Object activity;
    public Object host;
    public Object owner;
    public Object context;
    public Consumer formatter;
    public String progressText;
    public Object name;
    public Object samples;
    public Object insetsController;
    public Object extra;
    public Object next;
    // list node (kind 11): the value this node holds
    public Object value;

    public DeviceDao(Context activity) {
        this.kind = 0;
        this.activity = activity;
        this.host = activity;
        this.owner = activity;
        this.context = activity;
    }

    public DeviceDao(int kind, Context activity) {
        this.kind = kind;
        this.activity = activity;
        this.owner = activity;
        this.context = activity;
    }

    public DeviceDao(int kind, boolean flag) {
        this.kind = kind;
    }

    public DeviceDao(String name, List samples) {
        this.kind = 1;
        this.name = name;
        this.samples = samples;
    }

    public DeviceDao(Object insetsController, Object extra) {
        this.kind = 2;
        this.insetsController = insetsController;
        this.extra = extra;
    }

    /** True when the source has no samples. */
    public boolean isEmpty() {
        return samples == null || ((List) samples).isEmpty();
    }

    /** CSV export: shows done / total rows of the table named in progressText. */
    public void updateProgress(int done, int total) {
        ((MainActivity) activity).dataManager.updateWorkingProgress(done, total, progressText);
    }

    public void reportProgress(int done, int total) {
        updateProgress(done, total);
    }

    /** Migration: hands a progress line to the screen. */
    public void reportProgress(String message) {
        if (formatter != null) {
            formatter.accept(message);
        }
    }

    /** Adds a device row to the rebuilt database and returns its id. */
    public static Long insertDevice(SQLiteDatabase database, String name, String manufacturer, String model, String packageName, int type) {
        ContentValues values = new ContentValues();
        values.put("NAME", name);
        values.put("MANUFACTURER", manufacturer);
        values.put("MODEL", model);
        values.put("PACKAGE_NAME", packageName);
        values.put("TYPE", type);
        return database.insertOrThrow("devices", null, values);
    }

    /**
     * Copies every row of the sample table into the new database, with DEVICE_ID rewritten
     * through the id map. Rows of devices missing from the map are left out.
     */
    public static void copySamples(SQLiteDatabase source, SQLiteDatabase target, String table, Map<Long, Long> deviceIds) {
        target.beginTransaction();
        try (Cursor cursor = source.rawQuery("SELECT * FROM " + table, null)) {
            int deviceColumn = cursor.getColumnIndexOrThrow("DEVICE_ID");
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                Long newId = deviceIds.get(cursor.getLong(deviceColumn));
                if (newId == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                for (int column = 0; column < columns.length; column++) {
                    if (column == deviceColumn) {
                        values.put(columns[column], newId);
                        continue;
                    }
                    switch (cursor.getType(column)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            values.put(columns[column], cursor.getLong(column));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            values.put(columns[column], cursor.getDouble(column));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            values.put(columns[column], cursor.getString(column));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            values.put(columns[column], cursor.getBlob(column));
                            break;
                        default:
                            values.putNull(columns[column]);
                    }
                }
                target.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            target.setTransactionSuccessful();
        } finally {
            target.endTransaction();
        }
    }
}
