/*
 * Robolectric tests of HealthConnectActivity: what it shows, its permission request, and what it
 * returns to MainActivity. healthConnectWith registers HealthConnectStandIn as the Health Connect
 * binder service and seeds it with heart-rate records through RepositoryHolder.
 * allowRequestedPermissions answers the screen's permission request as a user who allows it. The
 * tests poll the views with Waits.until, because the screen loads its state asynchronously.
 * MainActivity's handling of the screen's result is checked by passing that result back with
 * receiveResult.
 */
package org.cydarel.paiesque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.Device;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.core.SettingsStore;
import app.healthconnect.RepositoryHolder;
import app.trends.PaiesqueDbManager;

import healthconnect.HealthConnectStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HealthConnectActivityTest {

    /** Registers the Health Connect stand-in holding one heart-rate record per device, each daysAgo[i] days back. */
    public static void healthConnectWith(String[] devices, int[] daysAgo) throws Exception {
        // The service is registered before the insert, so the client built below reaches it.
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class, HealthConnectStandIn.install());
        List<Record> records = new ArrayList<>();
        for (int i = 0; i < devices.length; i++) {
            // The extra hour keeps even a record with daysAgo 0 fully in the past. Example: at
            // 10:30:45 today, daysAgo 0 gives a start of 09:30 and an end of 09:31.
            Instant start = Instant.now().minus(daysAgo[i], ChronoUnit.DAYS).minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MINUTES);
            Metadata metadata = new Metadata.Builder().setDevice(new Device.Builder().setManufacturer(devices[i]).setModel("Band").build()).build();
            // Each sample rate is 70 + i, so records 0, 1 and 2 carry 70, 71 and 72.
            records.add(new HeartRateRecord.Builder(metadata, start, start.plusSeconds(60),
                    Collections.singletonList(new HeartRateRecord.HeartRateSample(70 + i, start))).build());
        }
        // All records go in with a single insert call.
        RepositoryHolder.insert(RepositoryHolder.client(RuntimeEnvironment.getApplication()), records);
    }

    /** Answers the last permission request as a user who allows everything. */
    static void allowRequestedPermissions(Activity activity) {
        // Needs a request already made by the activity; this reads only the most recent one.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array holds only zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported as allowed.
        int[] results = new int[request.requestedPermissions.length];
        // Granting first makes later checkSelfPermission calls agree with the results passed
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Availability, permission state and device count load; granting permissions updates them. */
    @Test
    public void showsStatusAndGrantsPermissions() throws Exception {
        Waits.appStarted();
        healthConnectWith(new String[] {"Acme", "Zeta"}, new int[] {0, 0});
        HealthConnectActivity activity = Robolectric.buildActivity(HealthConnectActivity.class).setup().get();
        // The status loads asynchronously, so the other views are checked only once the permission
        // text has arrived. Before the grant the device count is 0 and sync is off.
        Waits.until(() -> "Not Granted".contentEquals(activity.permissionsText.getText()));
        assertEquals("Yes", activity.availabilityText.getText().toString());
        assertEquals("0", activity.deviceCountText.getText().toString());
        assertTrue(!activity.syncNowButton.isEnabled());

        activity.requestPermissionsButton.performClick();
        allowRequestedPermissions(activity);
        Waits.until(() -> "Granted".contentEquals(activity.permissionsText.getText()));
        assertEquals("3 permissions granted", ShadowToast.getTextOfLatestToast());
        // Acme and Zeta are two manufacturers, so two devices.
        assertEquals("2", activity.deviceCountText.getText().toString());
        assertTrue(activity.syncNowButton.isEnabled());
        assertTrue(!activity.requestPermissionsButton.isEnabled());
    }

    /** The device count covers every page of the day's records (a page holds 1000), not the last page only. */
    @Test
    public void deviceCountCoversAllPages() throws Exception {
        Waits.appStarted();
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class, HealthConnectStandIn.install());
        List<Record> records = new ArrayList<>();
        // 1001 records, 5 s apart, starting three hours ago: they span about 83 minutes, all
        // before now.
        Instant start = Instant.now().minus(3, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        // The i <= 1000 bound gives 1001 records, one more than a page. Zeta is only record 0, on
        // the first page; the second page holds one Acme record. A count taken from that last page
        // alone would be 1, not 2.
        for (int i = 0; i <= 1000; i++) {
            Instant at = start.plusSeconds(i * 5L);
            Metadata metadata = new Metadata.Builder().setDevice(new Device.Builder().setManufacturer(i == 0 ? "Zeta" : "Acme").setModel("Band").build()).build();
            records.add(new HeartRateRecord.Builder(metadata, at, at.plusSeconds(5),
                    Collections.singletonList(new HeartRateRecord.HeartRateSample(70, at))).build());
        }
        RepositoryHolder.insert(RepositoryHolder.client(RuntimeEnvironment.getApplication()), records);
        HealthConnectActivity activity = Robolectric.buildActivity(HealthConnectActivity.class).setup().get();
        activity.requestPermissionsButton.performClick();
        allowRequestedPermissions(activity);
        Waits.until(() -> "Granted".contentEquals(activity.permissionsText.getText()));
        assertEquals("2", activity.deviceCountText.getText().toString());
    }

    /** Sync now returns to Trends, which imports everything from Health Connect through the import worker. */
    @Test
    public void syncNowImportsAll() throws Exception {
        Waits.appStarted();
        // PRESERVE_EXECUTORS runs the import worker on real background threads, so the test polls
        // for the result.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        // The records are 2, 45 and 400 days old; all three are expected to import.
        healthConnectWith(new String[] {"Acme", "Acme", "Acme"}, new int[] {2, 45, 400});
        // The migration flag and the first-run mark are written before MainActivity is built, so
        // they are in place when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("device_migration", Context.MODE_PRIVATE)
                .edit().putBoolean("migration_v1_done", true).commit();
        SettingsStore store = (SettingsStore) ((PaiesqueApplication) RuntimeEnvironment.getApplication()).dataManager.settingsManager;
        store.markFirstRunComplete();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.settle(1000);

        shadowOf(main).clickMenuItem(R.id.menu_health_connect);
        // The same intent is later passed back to receiveResult, so main can match the result to
        // its request.
        Intent toHealthConnect = shadowOf(main).getNextStartedActivity();
        HealthConnectActivity screen = Robolectric.buildActivity(HealthConnectActivity.class, toHealthConnect).setup().get();
        screen.requestPermissionsButton.performClick();
        allowRequestedPermissions(screen);
        Waits.until(() -> screen.syncNowButton.isEnabled());
        screen.syncNowButton.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        PaiesqueDbManager db = (PaiesqueDbManager) main.appContainer.dbManager;
        // Counted after the screen finishes but before main gets its result, so the 3 new rows
        // come from the import that the result starts.
        long before = DatabaseUtils.queryNumEntries(db.getDatabase(), "heart_rate_samples");
        shadowOf(main).receiveResult(toHealthConnect, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        Waits.until(() -> DatabaseUtils.queryNumEntries(db.getDatabase(), "heart_rate_samples") == before + 3);
    }

    /** From Trends, restore from backup opens the backup picker, and the picked backup is imported. */
    @Test
    public void restoreBackupImportsThePickedBackup() throws Exception {
        AppHost.pastFirstRun();
        java.io.File backup = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "old.db");
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(backup, null);
        // The backup is a SQLite file with the devices and heart_rate_samples tables: device 7 and
        // two of its samples.
        old.execSQL("CREATE TABLE devices (_id INTEGER PRIMARY KEY, NAME TEXT, MANUFACTURER TEXT, MODEL TEXT, TYPE INTEGER, PACKAGE_NAME TEXT)");
        old.execSQL("CREATE TABLE heart_rate_samples (TIMESTAMP INTEGER, DEVICE_ID INTEGER, HEART_RATE INTEGER, LOCAL_DATE INTEGER, MINUTE_OF_DAY INTEGER)");
        old.execSQL("INSERT INTO devices VALUES (7, 'Watch', 'Watch', 'W1', 0, 'watch.app')");
        old.execSQL("INSERT INTO heart_rate_samples VALUES (1765010000, 7, 95, 20251206, 600), (1765010060, 7, 96, 20251206, 601)");
        old.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.settle(1000);

        shadowOf(main).clickMenuItem(R.id.menu_health_connect);
        // Here main starts the screen for a result, so the intent is read from the for-result
        // queue.
        Intent toHealthConnect = shadowOf(main).getNextStartedActivityForResult().intent;
        HealthConnectActivity screen = Robolectric.buildActivity(HealthConnectActivity.class, toHealthConnect).setup().get();
        screen.restoreBackupButton.performClick();
        // The screen's restore result goes back to main, which must then start the document
        // picker.
        shadowOf(main).receiveResult(toHealthConnect, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // registerInputStream makes the resolver return the backup file's stream when the app
        // opens this URI.
        android.net.Uri uri = android.net.Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fold.db");
        shadowOf(main.getContentResolver()).registerInputStream(uri, new java.io.FileInputStream(backup));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The backup holds two samples, so the table should hold exactly 2 rows.
        Waits.until(() -> AppHost.count("SELECT COUNT(*) FROM heart_rate_samples") == 2);
    }

    /** Restore backup and skip return their extras; open goes to Health Connect; without it, install opens the store. */
    @Test
    public void restoreSkipOpenAndInstall() throws Exception {
        Waits.appStarted();
        // Health Connect is not registered yet, so the screen reports it as missing and turns its
        // permission button into an install button.
        HealthConnectActivity missing = Robolectric.buildActivity(HealthConnectActivity.class).setup().get();
        Waits.until(() -> "No".contentEquals(missing.availabilityText.getText()));
        assertEquals("Install Health Connect", missing.requestPermissionsButton.getText().toString());
        assertTrue(missing.requestPermissionsButton.isEnabled());
        missing.requestPermissionsButton.performClick();
        assertEquals("market://details?id=com.google.android.apps.healthdata",
                shadowOf(missing).getNextStartedActivity().getDataString());

        // Empty arrays register the service with no records.
        healthConnectWith(new String[0], new int[0]);
        HealthConnectActivity restore = Robolectric.buildActivity(HealthConnectActivity.class).setup().get();
        restore.openHealthConnectButton.performClick();
        assertTrue(shadowOf(restore).getNextStartedActivity().getAction().startsWith("android.health.connect.action."));
        restore.restoreBackupButton.performClick();
        assertTrue(restore.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());
        // Restore and skip both finish the screen with RESULT_OK and a boolean extra that
        // MainActivity reads.
        assertTrue(shadowOf(restore).getResultIntent().getBooleanExtra("restore_backup", false));

        HealthConnectActivity skip = Robolectric.buildActivity(HealthConnectActivity.class).setup().get();
        skip.skipButton.performClick();
        assertTrue(shadowOf(skip).getResultIntent().getBooleanExtra("skip", false));
    }
}
