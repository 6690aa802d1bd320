/*
 * Opens one SQLite file whose tables depend on the mode fixed at construction. Mode 1 holds users,
 * devices and recorded samples; mode 2 holds shared devices and samples; mode 3 holds an upload
 * queue; mode 4 and any other unlisted value hold chat messages, attachments and members. Mode 0
 * creates and migrates nothing. SQLiteOpenHelper compares the stored version with the one passed
 * in, then calls onCreate or onUpgrade, which both switch on mode. The static clearChatData
 * removes the chat file and its media outside any helper instance.
 */
package app.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public final class ChatDatabaseHelper extends SQLiteOpenHelper {

    /** Selects which database schema this helper creates and upgrades. */
    public final int mode;

    /**
     * The caller must pair the mode with a file name and version that match, because onUpgrade's
     * version checks assume the schema that mode creates.
     */
    public ChatDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, int mode) {
        super(context, name, factory, version);
        this.mode = mode;
    }

    /**
     * Opens chat.db at version 2 with mode 4, which reaches the default branch of both switch
     * statements.
     */
    public ChatDatabaseHelper(Context context) {
        super(context, "chat.db", (SQLiteDatabase.CursorFactory) null, 2);
        this.mode = 4;
    }

    /**
     * Deletes the database file first, then the entries directly inside chat_media; listFiles
     * returns null when that directory is absent, hence the check, and the directory itself is
     * kept.
     */
    public static void clearChatData(Context context) {
        context.deleteDatabase("chat.db");
        File[] listFiles = new File(context.getFilesDir(), "chat_media").listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                file.delete();
            }
        }
    }

    private final void onCreateNoop(SQLiteDatabase db) {
    }

    private final void onUpgradeNoop(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Runs only when the file has no schema yet, so each branch must build the full current
        // layout rather than rely on onUpgrade.
        switch (this.mode) {
            case 0:
                return;
            // UNIQUE(user_id, advertising_name) allows one device row per advertised name per
            // user, and the unique (device_id, timestamp) index rejects a second sample for the
            // same device at the same instant.
            case 1:
                db.execSQL("CREATE TABLE users (user_id INTEGER PRIMARY KEY AUTOINCREMENT,user_uuid TEXT UNIQUE NOT NULL)");
                db.execSQL("CREATE TABLE devices (device_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id INTEGER NOT NULL,advertising_name TEXT NOT NULL,canonical_name TEXT,manufacturer TEXT,model TEXT,serial_number TEXT,system_id BLOB,last_ble_address TEXT,last_seen INTEGER,last_uploaded_sample_timestamp INTEGER DEFAULT 0,FOREIGN KEY(user_id) REFERENCES users(user_id),UNIQUE(user_id, advertising_name))");
                db.execSQL("CREATE TABLE recording_samples (_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id INTEGER NOT NULL,device_id INTEGER NOT NULL,group_id INTEGER,timestamp INTEGER NOT NULL,heart_rate INTEGER,rmssd INTEGER,rr_interval INTEGER,latitude REAL,longitude REAL,altitude REAL,speed_kmh REAL,distance_km REAL,altitude_source INTEGER)");
                db.execSQL("CREATE INDEX idx_samples_user_time ON recording_samples(user_id, timestamp)");
                db.execSQL("CREATE INDEX idx_samples_device_time ON recording_samples(device_id, timestamp)");
                db.execSQL("CREATE INDEX idx_samples_group ON recording_samples(group_id)");
                db.execSQL("CREATE INDEX idx_samples_user_device_time ON recording_samples(user_id, device_id, timestamp)");
                // Uses the same IF NOT EXISTS statements as upgrade steps 12 and 13, so fresh and
                // upgraded databases end with the same index names.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_samples_device_time_unique ON recording_samples(device_id, timestamp)");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_devices_canonical_name ON devices(canonical_name COLLATE NOCASE)");
                return;
            // The UNIQUE constraints make SQLite reject a repeated (user_uuid, device_name) device
            // or (user_uuid, device_name, timestamp) sample unless the insert names a conflict
            // rule.
            case 2:
                db.execSQL("CREATE TABLE shared_devices (local_id INTEGER PRIMARY KEY AUTOINCREMENT,user_uuid TEXT NOT NULL,user_name TEXT NOT NULL,device_name TEXT NOT NULL,device_hash TEXT NOT NULL DEFAULT '',kind TEXT NOT NULL DEFAULT 'app',last_fetched_timestamp INTEGER DEFAULT 0,last_status_json TEXT DEFAULT '',last_status_mtime_ms INTEGER NOT NULL DEFAULT 0,recording_start_time_epoch INTEGER DEFAULT 0,zone_thresholds_json TEXT DEFAULT '',resting_hr INTEGER DEFAULT 0,max_hr INTEGER DEFAULT 0,lactate_threshold REAL DEFAULT 0,last_lat REAL,last_lon REAL,last_location_time INTEGER,trimp_profile_json TEXT DEFAULT '',UNIQUE(user_uuid, device_name))");
                db.execSQL("CREATE TABLE shared_samples (id INTEGER PRIMARY KEY AUTOINCREMENT,user_uuid TEXT NOT NULL,device_name TEXT NOT NULL,timestamp INTEGER NOT NULL,heart_rate INTEGER,rmssd INTEGER,latitude REAL,longitude REAL,altitude REAL,altitude_source INTEGER DEFAULT 0,speed_kmh REAL,distance_km REAL,UNIQUE(user_uuid, device_name, timestamp))");
                db.execSQL("CREATE TABLE shared_day_files (user_uuid TEXT NOT NULL,device_name TEXT NOT NULL,iso_date TEXT NOT NULL,last_imported_mtime_ms INTEGER NOT NULL DEFAULT 0,PRIMARY KEY (user_uuid, device_name, iso_date))");
                db.execSQL("CREATE TABLE shared_member_groups (user_uuid TEXT PRIMARY KEY,group_name TEXT NOT NULL)");
                db.execSQL("CREATE INDEX idx_shared_samples_user_device_time ON shared_samples(user_uuid, device_name, timestamp)");
                return;
            case 3:
                // The tag column is included here; older files gain it through the upgrade branch
                // for mode 3.
                db.execSQL("CREATE TABLE upload_queue (_id INTEGER PRIMARY KEY AUTOINCREMENT,url TEXT NOT NULL,api_key TEXT,body TEXT,content_type TEXT,retries INTEGER DEFAULT 0,next_attempt_ms INTEGER,tag TEXT)");
                return;
            default:
                db.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY,group_name TEXT NOT NULL,conv TEXT NOT NULL,sender_id TEXT NOT NULL,sender_name TEXT NOT NULL,time INTEGER NOT NULL,text TEXT NOT NULL,is_mine INTEGER NOT NULL,is_read INTEGER NOT NULL,state INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE INDEX idx_messages_conv ON messages(group_name, conv, time)");
                db.execSQL("CREATE INDEX idx_messages_unread ON messages(is_read, is_mine)");
                db.execSQL("CREATE TABLE attachments (id TEXT PRIMARY KEY,message_id TEXT NOT NULL,kind TEXT NOT NULL,mime TEXT NOT NULL,name TEXT NOT NULL,size INTEGER NOT NULL,sha256 TEXT NOT NULL,key TEXT NOT NULL,parts INTEGER NOT NULL,has_thumb INTEGER NOT NULL,width INTEGER NOT NULL DEFAULT 0,height INTEGER NOT NULL DEFAULT 0,duration_ms INTEGER NOT NULL DEFAULT 0,sources TEXT NOT NULL DEFAULT '[]',local_path TEXT,thumb_path TEXT,state INTEGER NOT NULL DEFAULT 0,error TEXT)");
                db.execSQL("CREATE INDEX idx_attachments_message ON attachments(message_id)");
                db.execSQL("CREATE TABLE members (group_name TEXT NOT NULL,member_id TEXT NOT NULL,name TEXT NOT NULL,sign_pub TEXT NOT NULL,dh_pub TEXT NOT NULL,last_seen_ms INTEGER NOT NULL,PRIMARY KEY (group_name, member_id))");
                db.execSQL("CREATE TABLE sync_state (file_key TEXT PRIMARY KEY,mtime_ms INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE uploads (attachment_id TEXT NOT NULL,server_id TEXT NOT NULL,PRIMARY KEY (attachment_id, server_id))");
                return;
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Called when the stored version is lower than the one passed to the constructor; each
        // mode migrates differently.
        switch (this.mode) {
            case 0:
                return;
            // The version checks are independent and run in ascending order, so a file at version
            // 8 runs every step from 9 through 14, while one at version 12 runs only steps 13 and
            // 14.
            case 1:
                // SQLite cannot drop a column here, so the table is rebuilt: calibrated_altitude
                // is folded into altitude when set and nonzero, e.g. calibrated 120.5 with
                // altitude 118 gives 120.5, calibrated 0 gives 118.
                if (oldVersion < 9) {
                    db.execSQL("CREATE TABLE recording_samples_new (_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id INTEGER NOT NULL,device_id INTEGER NOT NULL,group_id INTEGER,timestamp INTEGER NOT NULL,heart_rate INTEGER,rmssd INTEGER,rr_interval INTEGER,latitude REAL,longitude REAL,altitude REAL,speed_kmh REAL,distance_km REAL,altitude_source INTEGER)");
                    db.execSQL("INSERT INTO recording_samples_new (_id, user_id, device_id, group_id, timestamp, heart_rate, rmssd, rr_interval, latitude, longitude, altitude, speed_kmh, distance_km, altitude_source) SELECT _id, user_id, device_id, group_id, timestamp, heart_rate, rmssd, rr_interval, latitude, longitude, CASE WHEN calibrated_altitude IS NOT NULL AND calibrated_altitude != 0 THEN calibrated_altitude ELSE altitude END, speed_kmh, distance_km, altitude_source FROM recording_samples");
                    db.execSQL("DROP TABLE recording_samples");
                    db.execSQL("ALTER TABLE recording_samples_new RENAME TO recording_samples");
                    // Dropping the old table also dropped its indexes, so they are recreated on
                    // the renamed table.
                    db.execSQL("CREATE INDEX idx_samples_user_time ON recording_samples(user_id, timestamp)");
                    db.execSQL("CREATE INDEX idx_samples_device_time ON recording_samples(device_id, timestamp)");
                    db.execSQL("CREATE INDEX idx_samples_group ON recording_samples(group_id)");
                    db.execSQL("CREATE INDEX idx_samples_user_device_time ON recording_samples(user_id, device_id, timestamp)");
                }
                if (oldVersion < 10) {
                    db.execSQL("DROP TABLE IF EXISTS groups");
                }
                if (oldVersion < 11) {
                    db.execSQL("ALTER TABLE devices ADD COLUMN last_uploaded_sample_timestamp INTEGER DEFAULT 0");
                }
                if (oldVersion < 12) {
                    // Duplicates must go before the unique index, or index creation fails; for
                    // rows with _id 5 and 9 sharing device 2 and timestamp 1000, only _id 5
                    // survives.
                    db.execSQL("DELETE FROM recording_samples WHERE _id NOT IN (SELECT MIN(_id) FROM recording_samples GROUP BY device_id, timestamp)");
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_samples_device_time_unique ON recording_samples(device_id, timestamp)");
                }
                if (oldVersion < 13) {
                    db.execSQL("ALTER TABLE devices ADD COLUMN canonical_name TEXT");
                    db.execSQL("CREATE INDEX IF NOT EXISTS idx_devices_canonical_name ON devices(canonical_name COLLATE NOCASE)");
                }
                if (oldVersion < 14) {
                    // Clears canonical_name only for rows with a non-empty advertising name; rows
                    // whose name is null or empty keep theirs.
                    db.execSQL("UPDATE devices SET canonical_name = NULL WHERE advertising_name IS NOT NULL AND advertising_name != ''");
                }
                return;
            case 2:
                // Any upgrade discards all shared data and rebuilds it through onCreate;
                // shared_users is dropped even though onCreate never creates it.
                db.execSQL("DROP TABLE IF EXISTS shared_samples");
                db.execSQL("DROP TABLE IF EXISTS shared_devices");
                db.execSQL("DROP TABLE IF EXISTS shared_day_files");
                db.execSQL("DROP TABLE IF EXISTS shared_users");
                db.execSQL("DROP TABLE IF EXISTS shared_member_groups");
                onCreate(db);
                return;
            case 3:
                // Only files older than version 2 lack the tag column; any newer version needs no
                // change.
                if (oldVersion < 2) {
                    db.execSQL("ALTER TABLE upload_queue ADD COLUMN tag TEXT");
                    return;
                }
                return;
            default:
                // Chat tables are dropped and recreated empty, so an upgrade loses every stored
                // message, member and attachment row; files in chat_media are not touched here.
                db.execSQL("DROP TABLE IF EXISTS messages");
                db.execSQL("DROP TABLE IF EXISTS sync_state");
                db.execSQL("DROP TABLE IF EXISTS members");
                db.execSQL("DROP TABLE IF EXISTS attachments");
                db.execSQL("DROP TABLE IF EXISTS uploads");
                onCreate(db);
                return;
        }
    }

    /**
     * Mode 0 with version 1 means neither onCreate nor onUpgrade adds anything, so this helper
     * itself creates no tables.
     */
    public ChatDatabaseHelper(Context context, String name) {
        super(context, name, (SQLiteDatabase.CursorFactory) null, 1);
        this.mode = 0;
    }
}
