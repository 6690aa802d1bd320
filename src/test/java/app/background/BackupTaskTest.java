/*
 * Robolectric tests of the main screen's backup menu actions: export copies the database to a
 * picked document, import merges a backup's devices and samples, and a file that is no backup or a
 * cancelled picker changes nothing. Each test seeds samples through AppHost, starts the activity,
 * clicks a menu item and answers the picker through pick. It then polls with until, up to a
 * timeout, before checking the latest toast or the database.
 */
package app.background;

import static org.cydarel.paiesque.AppHost.count;
import static org.cydarel.paiesque.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

import org.cydarel.paiesque.AppHost;
import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTaskTest {

    private static MainActivity start() throws Exception {
        // After setup, AppHost.settle(1500) runs before the test clicks any menu item.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(1500);
        return main;
    }

    /**
     * The file picker's answer: the document the user chose (a document provider's content Uri
     * whose bytes are the given file) for the picker intent the app started.
     */
    private static void pick(MainActivity main, String action, File document) throws Exception {
        // Taking the intent with getNextStartedActivityForResult removes it from the queue, so
        // receiveResult answers that same request.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        // The Uri is only a key for the shadow content resolver; the stream registered for it
        // below is the local file.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F" + document.getName());
        if (Intent.ACTION_CREATE_DOCUMENT.equals(action)) {
            // Creating a document means the app writes, so it gets an output stream into the file;
            // opening one means it reads, so it gets an input stream.
            shadowOf(main.getContentResolver()).registerOutputStream(uri, new java.io.FileOutputStream(document));
        } else {
            shadowOf(main.getContentResolver()).registerInputStream(uri, new java.io.FileInputStream(document));
        }
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Export backup copies paiesque.db to the document chosen in the picker. */
    @Test
    public void exportBackupCopiesTheDatabaseToTheChosenFile() throws Exception {
        AppHost.pastFirstRun();
        // The copy is later expected to hold 30 samples, the count passed here.
        AppHost.heartRate("Strap", 1_765_000_000L, 30, 110);
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.menu_export_backup);
        // Peek, not get, leaves the intent in the queue for pick to take at the next step.
        Intent picker = shadowOf(main).peekNextStartedActivityForResult().intent;
        // The suggested name must look like Paiesque_Backup_ plus 8 digits, an underscore, 6
        // digits and .db.
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches("Paiesque_Backup_\\d{8}_\\d{6}\\.db"));
        File backup = new File(main.getCacheDir(), "backup.db");
        pick(main, Intent.ACTION_CREATE_DOCUMENT, backup);
        assertTrue(until(() -> main.getString(R.string.toast_backup_export_success).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(30, DatabaseUtils.longForQuery(copy, "SELECT COUNT(*) FROM heart_rate_samples", null));
        copy.close();
    }

    /** Import backup merges the backup's devices and samples, then the days are calculated. */
    @Test
    public void importBackupMergesDevicesAndSamples() throws Exception {
        AppHost.pastFirstRun();
        // With 10 local samples and 21 backup rows, the expected total of 30 is 10 plus the 20
        // Watch rows; the Strap row at the same timestamp and rate is not added twice.
        AppHost.heartRate("Strap", 1_765_000_000L, 10, 110);
        File backup = new File(AppHost.app().getCacheDir(), "old.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(backup, null);
        db.execSQL("CREATE TABLE devices (_id INTEGER PRIMARY KEY, NAME TEXT, MANUFACTURER TEXT, MODEL TEXT, TYPE INTEGER, PACKAGE_NAME TEXT)");
        db.execSQL("CREATE TABLE heart_rate_samples (TIMESTAMP INTEGER, DEVICE_ID INTEGER, HEART_RATE INTEGER, LOCAL_DATE INTEGER, MINUTE_OF_DAY INTEGER)");
        // The backup's device ids, 7 and 8, differ from the local ones; the check for 2 devices
        // means Strap is not added again.
        db.execSQL("INSERT INTO devices VALUES (7, 'Watch', 'Watch', 'W1', 0, 'watch.app'), (8, 'Strap', 'Strap', 'Test', 0, 'test')");
        for (int i = 0; i < 20; i++) {
            // 20 samples one minute apart, at minutes 600 to 619 of the day.
            db.execSQL("INSERT INTO heart_rate_samples VALUES (?, 7, 95, 20251206, ?)", new Object[] {1_765_010_000L + 60 * i, 600 + i});
        }
        db.execSQL("INSERT INTO heart_rate_samples VALUES (1765000000, 8, 110, 20251206, 0)");
        db.close();

        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.menu_import_backup);
        pick(main, Intent.ACTION_OPEN_DOCUMENT, backup);
        // The result of until is not checked here; the assertion on the next line fails if the
        // count never reaches 30.
        until(() -> count("SELECT COUNT(*) FROM heart_rate_samples") == 30, 10000);
        assertEquals(30, count("SELECT COUNT(*) FROM heart_rate_samples"));
        assertEquals(2, count("SELECT COUNT(*) FROM devices"));
        // The import resets the calculated days; the device list is reloaded and they are calculated again.
        assertTrue(until(() -> main.deviceList != null && main.deviceList.size() == 3
                && count("SELECT COUNT(*) FROM daily_training_metrics d JOIN devices v ON v._id = d.DEVICE_ID WHERE v.NAME = 'Strap'") > 0, 20000));
    }

    /** A file that is no backup is refused with a message and changes nothing; a cancelled picker does nothing. */
    @Test
    public void notABackupIsRefusedAndACancelledPickerDoesNothing() throws Exception {
        AppHost.pastFirstRun();
        AppHost.heartRate("Strap", 1_765_000_000L, 10, 110);
        File notes = new File(AppHost.app().getCacheDir(), "notes.db");
        // Plain text bytes, so the file is not a SQLite database.
        java.nio.file.Files.write(notes.toPath(), "not a database".getBytes());
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.menu_import_backup);
        pick(main, Intent.ACTION_OPEN_DOCUMENT, notes);
        assertTrue(until(() -> main.getString(R.string.toast_backup_import_failed).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        // The count stays at the 10 seeded samples.
        assertEquals(10, count("SELECT COUNT(*) FROM heart_rate_samples"));

        // Clearing the toasts lets the null check below see only what the cancelled export shows.
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.menu_export_backup);
        // A cancelled picker sends RESULT_CANCELED with no data Intent.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppHost.settle(1000);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The data manager must not be left busy after a cancel.
        assertTrue(!main.dataManager.isBusy());
    }
}
