package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Device rows of paiesque.db for the device repository (SettingsStore kind 4): store is the
 * SQLiteDatabase, holder the DeviceNameResolver that turns raw identity fields into a name.
 */
public final class RecordStore {
    public final int kind;
    public final Object store;
    public final Object holder;

    public RecordStore(Object store, int kind, Object holder) {
        this.store = store;
        this.kind = kind;
        this.holder = holder;
    }

    /** The _id of the device stored under this name, or null when there is none. */
    public Long findDeviceId(String name) {
        Cursor cursor = ((SQLiteDatabase) store).rawQuery("SELECT _id FROM devices WHERE NAME = ? LIMIT 1", new String[]{name});
        try {
            return cursor.moveToFirst() ? Long.valueOf(cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }
}
