/*
 * Imports a backup database into the local health data store, and also serves as a multi-purpose
 * holder whose meaning depends on which constructor filled it. Each constructor sets `kind` from 0
 * to 4 and gives the five generic Object fields a different meaning, so each instance method works
 * only on the kind whose fields it casts. For kind 3, importBackup copies the backup URI to a
 * temporary file and opens it read-only. It then checks the tables and, inside one transaction on
 * the local database, maps devices, imports heart rate and optional HRV samples, and resets
 * timestamps. Kind 2 forwards Scope calls to a Session, kind 4 posts UI work to the activity, and
 * kind 0 formats its fields in toString.
 */
package app.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.csv.BoolPair;
import app.csv.SampleMapper;
import app.data.HealthRepository;
import app.trends.PaiesqueDbManager;
import app.health.lambda.HealthConnectDevice;
import checks.Checks;
import collections.CollectionUtil;
import ids.Key;
import ids.Tag;
import listeners.Listeners;
import app.log.AppLogger;
import resolver.AcwrResult;
import scope.Entry;
import scope.Scope;
import scope.Session;
import typeinfo.TypeInfo;
import typing.TypeContext;
import typing.TypeParameterResolver;
import ui.MessageRunnable;
import values.ResultHolder;
import values.Value;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cydarel.paiesque.MainActivity;

public final class BackupImporter implements Scope {

    /**
     * Set once by the constructor (0 to 4); toString switches on it, and only kind 0 gets a custom
     * format.
     */
    public final int kind;

    /**
     * Holds the authority string (kind 0), the TypeContext (1), the first Session (2), the
     * application Context (3) or the MainActivity (4).
     */
    public final Object context;

    public final Object source;

    /**
     * The constructors fill this with the query, a TypeInfo, a Session or a ProgressBar depending
     * on kind. importBackup overwrites it with a HealthRepository for the import helpers.
     */
    public Object deviceStore;

    public Object sampleStore;

    public Object hrvStore;

    /**
     * Kind 0. The getClass calls throw NullPointerException for a null authority, package or
     * certificate list, but query may be null. sampleStore gets the joined form, for example "a",
     * "b", "c" gives "a-b-c", and a null query gives "a-b-null".
     */
    public BackupImporter(String authority, String pkg, String query, List certificates) {
        kind = 0;
        authority.getClass();
        context = authority;
        pkg.getClass();
        source = pkg;
        deviceStore = query;
        certificates.getClass();
        hrvStore = certificates;
        sampleStore = new StringBuilder(authority).append("-").append(pkg).append("-").append(query).toString();
    }

    /**
     * Kind 1: context may be null, typeInfo goes into both deviceStore and sampleStore, and the
     * AcwrResult is built last because it receives this.
     */
    public BackupImporter(TypeContext context, TypeParameterResolver typeParameterResolver, TypeInfo typeInfo) {
        kind = 1;
        Checks.checkNotNull(typeParameterResolver, "typeParameterResolver");
        this.context = context;
        source = typeParameterResolver;
        deviceStore = typeInfo;
        sampleStore = typeInfo;
        hrvStore = new AcwrResult(this, typeParameterResolver);
    }

    /**
     * Kind 2: the first session is stored in both source and context. The Scope methods use
     * context, while finish uses source.
     */
    public BackupImporter(Session session, Session session1, Key key, ArrayList listeners) {
        kind = 2;
        source = session;
        deviceStore = session1;
        sampleStore = key;
        hrvStore = listeners;
        context = session;
    }

    /**
     * Kind 3: keeps the application context rather than the caller's, and leaves the three store
     * fields null until importBackup assigns repositories.
     */
    public BackupImporter(Context context, PaiesqueDbManager databaseManager) {
        kind = 3;
        this.context = context.getApplicationContext();
        source = databaseManager;
    }

    public BackupImporter(MainActivity activity, View startSyncButton, ProgressBar syncProgress, TextView chartTitle, TextView emptyState) {
        kind = 4;
        context = activity;
        source = startSyncButton;
        deviceStore = syncProgress;
        sampleStore = chartTitle;
        hrvStore = emptyState;
    }

    /**
     * Callable from any thread; the UI work is posted to the activity's UI thread.
     * Shows (true) or hides (false) the progress bar of the overlay; the older SyncResultTask kind 4 did the same.
     */
    public final void runOnUi(boolean hasSamples) {
        // deviceStore is read when the runnable runs, not when it is created; true makes the view
        // VISIBLE, false makes it GONE.
        Runnable syncResultTask = () -> { if (deviceStore != null) ((View) deviceStore).setVisibility(hasSamples ? View.VISIBLE : View.GONE); };
        ((MainActivity) context).runOnUiThread(syncResultTask);
    }

    /**
     * Casts context to MainActivity, so it works only on a kind 4 instance; the runnable built
     * from this importer and the message runs on the UI thread.
     */
    public final void showMessage(String message) {
        MessageRunnable messageRunnable = new MessageRunnable(this, message, 0);
        ((MainActivity) context).runOnUiThread(messageRunnable);
    }

    /**
     * The Scope methods cast context to Session, so they fit only kind 2; on other kinds the cast
     * throws ClassCastException.
     */
    @Override // scope.Scope
    public final void putValue(Key key, Object value) {
        ((Session) this.context).putValue(key, value);
    }

    @Override // scope.Scope
    public final Entry getEntry(Key key) {
        return ((Session) this.context).getEntry(key);
    }

    @Override // scope.Scope
    public final void moveEntry(Key fromKey, Tag tag, Key toKey) {
        ((Session) this.context).moveEntry(fromKey, tag, toKey);
    }

    @Override // scope.Scope
    public final void setState(Key key, Value state) {
        ((Session) this.context).setState(key, state);
    }

    @Override // scope.Scope
    public final Scope createChild(Tag tag, Key sourceKey) {
        return ((Session) this.context).createChild(tag, sourceKey);
    }

    @Override // scope.Scope
    public final void finish() {
        // Finishes the session in source, then stores a ResultHolder under the Key in sampleStore.
        // The holder wraps the element CollectionUtil.single takes from the listener list, and
        // goes into the results map of the second session.
        Session session = (Session) this.source;
        session.finish();
        ResultHolder resultHolder = new ResultHolder((Listeners) CollectionUtil.single((ArrayList) this.hrvStore));
        Key key = (Key) this.sampleStore;
        ((HashMap) ((Session) this.deviceStore).results).put(key, resultHolder);
    }

    /**
     * Returns null on success, otherwise a message describing why the import failed.
     */
    public String importBackup(Uri backupUri) {
        AppLogger.debug("BackupImporter", "=== Starting backup import from: " + backupUri + " ===");
        SQLiteDatabase backupDb = null;
        try {
            // A null result means the copy or open failed; openBackupDatabase has already logged
            // the cause and removed its temp file.
            backupDb = openBackupDatabase(backupUri);

            if (backupDb == null) {
                return "Cannot open backup file - invalid format";
            }

            // first is true when the devices and heart_rate_samples tables both exist; second
            // tells whether hrv_samples exists.
            BoolPair validationResult = validateSchema(backupDb);
            if (!validationResult.first) {
                return "Backup file is not compatible with this app version";
            }
            boolean hasHrvTable = validationResult.second;

            // All three repositories wrap the same local connection, so their writes belong to the
            // transaction begun below.
            SQLiteDatabase localDb = ((PaiesqueDbManager) source).getDatabase();
            deviceStore = new HealthRepository(localDb);
            sampleStore = new HealthRepository(localDb);
            hrvStore = new HealthRepository(localDb);

            // If any step throws, setTransactionSuccessful is skipped and endTransaction rolls
            // everything back, so a failed import leaves no partial rows.
            localDb.beginTransaction();
            try {
                // Must run first, because both sample imports translate backup device ids through
                // this map.
                HashMap<Long, Long> deviceIdMap = loadDeviceMappings(backupDb);

                int heartRateRecords = importHeartRateSamples(backupDb, deviceIdMap);

                int hrvRecords = 0;
                if (hasHrvTable) {
                    hrvRecords = importHrvSamples(backupDb, deviceIdMap);
                } else {
                    AppLogger.debug("BackupImporter", "Backup has no HRV table - skipping HRV import");
                }

                // Runs before the transaction is marked successful, so the resets commit together
                // with the imported rows.
                resetTimestamps(localDb);

                localDb.setTransactionSuccessful();

                String msg = "Import completed: " + deviceIdMap.size() + " devices, " +
                            heartRateRecords + " heart rate records, " +
                            hrvRecords + " HRV records";
                AppLogger.info("BackupImporter", msg);

            } finally {
                localDb.endTransaction();
            }

            return null;

        } catch (Exception e) {
            AppLogger.error("BackupImporter", "Import failed", e);
            return "Import failed: " + e.getMessage();
        } finally {
            if (backupDb != null) {
                // The path is read before close, and the temp copy is deleted after both success
                // and failure.
                String backupPath = backupDb.getPath();
                if (backupDb.isOpen()) {
                    backupDb.close();
                }
                new File(backupPath).delete();
            }
        }
    }

    /**
     * Maps each backup device _id to a local device id, reusing a local device with the same
     * normalized manufacturer and model or inserting a new one. Two backup devices that normalize
     * to the same pair share one local id.
     */
    public HashMap<Long, Long> loadDeviceMappings(SQLiteDatabase backupDb) {
        HashMap<Long, Long> deviceIdMap = new HashMap<>();

        try (Cursor cursor = backupDb.rawQuery(
                "SELECT _id, NAME, MANUFACTURER, MODEL, TYPE, PACKAGE_NAME FROM devices",
                null)) {

            while (cursor.moveToNext()) {
                long backupId = cursor.getLong(0);
                cursor.getString(1);
                String manufacturer = cursor.getString(2);
                String model = cursor.getString(3);
                int typeCode = cursor.getInt(4);
                String packageName = cursor.getString(5);

                // A null manufacturer or model becomes "Unknown", then trimming and whitespace
                // collapsing apply, for example "  Acme   Watch " becomes "Acme Watch", so spacing
                // differences still match an existing device.
                if (manufacturer == null) manufacturer = "Unknown";
                if (model == null) model = "Unknown";
                manufacturer = manufacturer.trim().replaceAll("\\s+", " ");
                model = model.trim().replaceAll("\\s+", " ");

                Long localId =  ((HealthRepository) deviceStore).findDeviceId(manufacturer, model);
                if (localId == null) {
                    HealthConnectDevice device = new HealthConnectDevice(packageName, manufacturer, model, typeCode);
                    localId = ((HealthRepository) deviceStore).insertDevice(device);
                }
                deviceIdMap.put(backupId, localId);
            }
        }

        AppLogger.debug("BackupImporter", "Imported " + deviceIdMap.size() + " device mappings");
        return deviceIdMap;
    }

    /**
     * Reads every heart rate row, drops rows whose DEVICE_ID has no mapping, and groups the rest
     * by local device id. It returns the count reported by the repository, or 0 when nothing
     * survives.
     */
    public int importHeartRateSamples(SQLiteDatabase backupDb, HashMap<Long, Long> deviceIdMap) {
        ArrayList<Object[]> batch = new ArrayList<>();

        try (Cursor cursor = backupDb.rawQuery(
                "SELECT TIMESTAMP, DEVICE_ID, HEART_RATE, LOCAL_DATE, MINUTE_OF_DAY FROM heart_rate_samples",
                null)) {

            while (cursor.moveToNext()) {
                long timestamp = cursor.getLong(0);
                long backupDeviceId = cursor.getLong(1);
                int hr = cursor.getInt(2);
                int localDate = cursor.getInt(3);
                int minuteOfDay = cursor.getInt(4);

                Long localDeviceId = deviceIdMap.get(backupDeviceId);
                if (localDeviceId != null) {
                    // Element order matters: index 1 is read back below as the grouping key.
                    batch.add(new Object[]{
                        timestamp,
                        localDeviceId,
                        hr,
                        localDate,
                        minuteOfDay
                    });
                }
            }
        }

        if (batch.isEmpty()) {
            return 0;
        }

        HashMap<Long, List<Object>> grouped = new HashMap<>();
        HashMap<Long, String> deviceNameCache = new HashMap<>();
        for (Object sample : batch) {
            // Index 1 holds a boxed Long, which the cast unboxes. computeIfAbsent calls
            // SampleMapper(0) only the first time a device id appears.
            long deviceId = (long) ((Object[]) sample)[1];
            grouped.computeIfAbsent(deviceId, new SampleMapper(0)).add(sample);
        }

        return ((HealthRepository) sampleStore).insertHeartRateSamples((HashMap) grouped, deviceNameCache);
    }

    /**
     * Same flow as the heart rate import, reading hrv_samples, grouping with SampleMapper(1) and
     * writing through hrvStore.
     */
    public int importHrvSamples(SQLiteDatabase backupDb, HashMap<Long, Long> deviceIdMap) {
        ArrayList<Object[]> batch = new ArrayList<>();

        try (Cursor cursor = backupDb.rawQuery(
                "SELECT TIMESTAMP, DEVICE_ID, HRV_VALUE, LOCAL_DATE, MINUTE_OF_DAY FROM hrv_samples",
                null)) {

            while (cursor.moveToNext()) {
                long timestamp = cursor.getLong(0);
                long backupDeviceId = cursor.getLong(1);
                int hrv = cursor.getInt(2);
                int localDate = cursor.getInt(3);
                int minuteOfDay = cursor.getInt(4);

                Long localDeviceId = deviceIdMap.get(backupDeviceId);
                if (localDeviceId != null) {
                    batch.add(new Object[]{timestamp, localDeviceId, hrv, localDate, minuteOfDay});
                }
            }
        }

        if (batch.isEmpty()) {
            AppLogger.debug("BackupImporter", "No HRV records found in backup");
            return 0;
        }

        HashMap<Long, List<Object>> grouped = new HashMap<>();
        HashMap<Long, String> deviceNameCache = new HashMap<>();
        for (Object sample : batch) {
            long deviceId = (long) ((Object[]) sample)[1];
            grouped.computeIfAbsent(deviceId, new SampleMapper(1)).add(sample);
        }

        int insertedCount = ((HealthRepository) hrvStore).insertHrvSamples((HashMap) grouped, deviceNameCache);
        AppLogger.debug("BackupImporter", "Imported " + insertedCount + " HRV records");

        return insertedCount;
    }

    /**
     * Returns an open read-only database on the copied file, or null after logging and deleting
     * the copy when any step throws.
     */
    public SQLiteDatabase openBackupDatabase(Uri backupUri) {
        Context context = (Context) this.context;
        File tempFile = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // SQLiteDatabase opens file paths, not content URIs, so the backup is copied into the
            // cache directory first. importBackup deletes the copy when done; deleteOnExit is only
            // a fallback for a JVM that exits normally.
            tempFile = File.createTempFile("backup_import", ".db", context.getCacheDir());
            tempFile.deleteOnExit();

            try (InputStream input = resolver.openInputStream(backupUri);
                 FileOutputStream output = new FileOutputStream(tempFile)) {

                // Copies in 64 KiB chunks until read returns -1, writing only the bytes actually
                // read in each pass.
                byte[] buffer = new byte[65536];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            }

            return SQLiteDatabase.openDatabase(tempFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);

        } catch (Exception e) {
            AppLogger.error("BackupImporter", "Error opening backup database", e);
            if (tempFile != null) {
                tempFile.delete();
            }
            return null;
        }
    }

    /**
     * Scans sqlite_master table names. For example, a backup holding only devices and hrv_samples
     * yields (false, true), and importBackup refuses it.
     */
    public static BoolPair validateSchema(SQLiteDatabase backupDb) {
        boolean hasDevices = false;
        boolean hasHeartRate = false;
        boolean hasHrv = false;

        try (Cursor cursor = backupDb.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table'", null)) {

            while (cursor.moveToNext()) {
                String tableName = cursor.getString(0);
                if ("devices".equals(tableName)) {
                    hasDevices = true;
                } else if ("heart_rate_samples".equals(tableName)) {
                    hasHeartRate = true;
                } else if ("hrv_samples".equals(tableName)) {
                    hasHrv = true;
                }
            }
        }

        boolean isValid = hasDevices && hasHeartRate;

        AppLogger.debug(
                "BackupImporter",
                "Schema validation: required tables "
                        + (isValid ? "PASSED" : "FAILED")
                        + ", HRV table "
                        + (hasHrv ? "present" : "absent"));
        return new BoolPair(isValid, hasHrv);
    }

    /**
     * Runs on the importing connection, so the device query also sees devices inserted earlier in
     * the same transaction. If the query throws, the error is logged and the resets still run for
     * the ids collected so far and for -1.
     */
    public static void resetTimestamps(SQLiteDatabase writableDb) {
        HealthRepository repository = new HealthRepository(writableDb);

        ArrayList<Integer> deviceIds = new ArrayList<>();
        try (Cursor cursor = writableDb.rawQuery("SELECT _id FROM devices", null)) {
            while (cursor.moveToNext()) {
                deviceIds.add(cursor.getInt(0));
            }
        } catch (Exception e) {
            AppLogger.error("BackupImporter", "Error getting device IDs", e);
        }

        for (int deviceId : deviceIds) {
            repository.resetTimestamp("trimp", deviceId);
            repository.resetTimestamp("rhr", deviceId);
            repository.resetTimestamp("hrv", deviceId);
        }

        // -1 stands for the merged device
        repository.resetTimestamp("trimp", -1);
        repository.resetTimestamp("rhr", -1);
        repository.resetTimestamp("hrv", -1);

        AppLogger.debug(
                "BackupImporter",
                "Reset all timestamps for "
                        + deviceIds.size()
                        + " devices and merged device");
    }

    @Override // java.lang.Object
    public final String toString() {

        // Only kind 0 has a custom text; every other kind falls through to Object.toString.
        switch (kind) {

            case 0:

                StringBuilder sb = new StringBuilder();
                sb.append("FontRequest {mProviderAuthority: " + (String) context + ", mProviderPackage: " + (String)source + ", mQuery: " + (String) deviceStore + ", mCertificates:");
                // hrvStore is a list of signature lists. Each signature prints in brackets, with
                // each byte array quoted as Base64. Flag 0 is Base64.DEFAULT, which ends the
                // encoding with a line break inside the quotes.
                for (int i = 0; i < ((List)hrvStore).size(); i++) {
                    sb.append(" [");
                    List signature = (List)((List)hrvStore).get(i);
                    for (int j = 0; j < signature.size(); j++) {
                        sb.append(" \"");
                        byte[] hash = (byte[])signature.get(j);
                        sb.append(Base64.encodeToString(hash, 0));
                        sb.append("\"");
                    }
                    sb.append(" ]");
                }
                sb.append("}mCertificatesArray: 0");
                return sb.toString();
        }

        return super.toString();
    }
}
