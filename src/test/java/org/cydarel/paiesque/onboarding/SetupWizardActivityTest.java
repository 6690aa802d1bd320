/*
 * Runs the setup assistant that Main starts on the first start after migration. firstStart sets
 * the migration flag, builds Main, waits for it to start SetupWizardActivity for a result, and
 * returns the wizard's controller. finish then passes the wizard's result back to Main, which
 * applies it. The three tests cover quick setup with a chest strap, skipping after a confirmation
 * dialog, and restoring a backup chosen through the document picker. The checks land in the app
 * settings, Main's views and the database.
 */
package org.cydarel.paiesque.onboarding;

import static org.cydarel.paiesque.AppHost.settings;
import static org.cydarel.paiesque.AppHost.tap;
import static org.cydarel.paiesque.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.cydarel.paiesque.AppHost;
import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardActivityTest {

    /** The first start after the migration: Main opens the setup assistant; its controller. */
    private static ActivityController<SetupWizardActivity> firstStart(MainActivity[] main) throws Exception {
        AppHost.phone();
        // commit writes the flag synchronously before Main is built, so Main skips the migration
        // screen and starts the wizard instead.
        AppHost.app().getSharedPreferences("device_migration", Context.MODE_PRIVATE).edit().putBoolean("migration_v1_done", true).commit();
        // Main is handed out through the one-element array because the method already returns the
        // wizard controller.
        main[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
        // peek leaves the request queued, so finish can take it later with
        // getNextStartedActivityForResult.
        assertTrue(until(() -> shadowOf(main[0]).peekNextStartedActivityForResult() != null, 5000));
        Intent wizard = shadowOf(main[0]).peekNextStartedActivityForResult().intent;
        assertEquals(SetupWizardActivity.class.getName(), wizard.getComponent().getClassName());
        return Robolectric.buildActivity(SetupWizardActivity.class, wizard).setup();
    }

    /** The wizard's result goes back to Main, as the system hands it on. */
    private static void finish(MainActivity main, SetupWizardActivity wizard) {
        // The wizard must have finished itself before its result is passed on.
        assertTrue(wizard.isFinishing());
        // receiveResult needs the original request intent to route the wizard's result code and
        // data to Main.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
    }

    /** Quick setup with a chest strap only; Start stores the profile and the recommended method. */
    @Test
    public void quickSetupStoresTheProfileAndMethod() throws Exception {
        MainActivity[] main = new MainActivity[1];
        SetupWizardActivity wizard = firstStart(main).get();
        View screen = wizard.getWindow().getDecorView();
        // Buttons are tapped by their visible text. A settle follows each Next so the next page is
        // shown before tapping on it.
        tap(screen, "Quick setup");
        tap(screen, "Record with a chest strap only");
        tap(screen, "Next");
        AppHost.settle(300);
        tap(screen, "Female");
        tap(screen, "Next");
        AppHost.settle(300);
        // The summary pairs the chosen gender with an age and resting heart rate this test never
        // entered.
        assertTrue(AppHost.texts(screen).contains("Age 40 · female · resting HR 60 bpm"));
        tap(screen, "Start");
        finish(main[0], wizard);

        assertTrue(until(settings()::isFirstRunComplete, 5000));
        assertEquals("female", settings().getGlobalGender());
        // The recommended method is stored as "4" under chart_trimp_method, and Main's method
        // button shows it as "PAI-like".
        assertEquals("4", settings().getStringSetting("chart_trimp_method", null));
        assertTrue(until(() -> "PAI-like".equals(((TextView) main[0].findViewById(R.id.method_button)).getText().toString()), 5000));
    }

    /** Skip asks first; "Skip" then keeps the defaults and marks the first run done. */
    @Test
    public void skipKeepsTheDefaultsAndEndsTheFirstRun() throws Exception {
        MainActivity[] main = new MainActivity[1];
        SetupWizardActivity wizard = firstStart(main).get();
        tap(wizard.getWindow().getDecorView(), "Skip");
        AppHost.settle(300);
        // The latest dialog is the skip confirmation. "Continue setup" closes it and leaves the
        // wizard open.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(dialog, "Continue setup");
        AppHost.settle(300);
        assertFalse(wizard.isFinishing());
        // Gender is read before the real skip, so the later comparison proves the skip left it
        // unchanged.
        String gender = settings().getGlobalGender();
        tap(wizard.getWindow().getDecorView(), "Skip");
        AppHost.settle(300);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Skip");
        AppHost.settle(300);
        finish(main[0], wizard);
        assertTrue(until(settings()::isFirstRunComplete, 5000));
        assertEquals(gender, settings().getGlobalGender());
    }

    /** Choosing "Restore a PAIesque backup" restores the chosen file into the database after Start. */
    @Test
    public void backupSourceRestoresTheChosenBackupAfterStart() throws Exception {
        MainActivity[] main = new MainActivity[1];
        SetupWizardActivity wizard = firstStart(main).get();
        // Builds a small SQLite file with the devices and heart_rate_samples tables to serve as
        // the backup.
        java.io.File file = new java.io.File(AppHost.app().getCacheDir(), "old.db");
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE devices (_id INTEGER PRIMARY KEY, NAME TEXT, MANUFACTURER TEXT, MODEL TEXT, TYPE INTEGER, PACKAGE_NAME TEXT)");
        db.execSQL("CREATE TABLE heart_rate_samples (TIMESTAMP INTEGER, DEVICE_ID INTEGER, HEART_RATE INTEGER, LOCAL_DATE INTEGER, MINUTE_OF_DAY INTEGER)");
        db.execSQL("INSERT INTO devices VALUES (3, 'Watch', 'Watch', 'W1', 0, 'watch.app')");
        // Eight samples for device 3, with timestamps 60 apart and minute-of-day values one apart.
        for (int i = 0; i < 8; i++) db.execSQL("INSERT INTO heart_rate_samples VALUES (?, 3, 90, 20251206, ?)", new Object[] {1_765_010_000L + 60 * i, 600 + i});
        db.close();
        android.net.Uri backup = android.net.Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fold.db");
        // Each open of the backup Uri returns a fresh stream on the file. A missing file surfaces
        // as IllegalStateException, because the supplier cannot throw checked exceptions.
        shadowOf(AppHost.app().getContentResolver()).registerInputStreamSupplier(backup, () -> {
            try {
                return new java.io.FileInputStream(file);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });

        View screen = wizard.getWindow().getDecorView();
        tap(screen, "Quick setup");
        tap(screen, "Restore a PAIesque backup");
        tap(screen, "Choose backup file");
        Intent picker = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Delivers the backup Uri as the picker's result, as if the user had chosen the file.
        shadowOf(wizard).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(backup));
        AppHost.settle(500);
        tap(screen, "Next");
        AppHost.settle(300);
        tap(screen, "Male");
        tap(screen, "Next");
        AppHost.settle(300);
        // The message argument lists every text on screen if the check fails.
        assertTrue(AppHost.texts(screen), AppHost.texts(screen).contains("Restore the backup"));
        tap(screen, "Start");
        finish(main[0], wizard);
        // The restore happens only after Start, and the table must reach the eight backup rows.
        assertTrue(until(() -> AppHost.count("SELECT COUNT(*) FROM heart_rate_samples") == 8, 10000));
        // Main's device list and current device being set shows it reloaded from the restored
        // data.
        assertTrue(until(() -> main[0].deviceList != null && main[0].currentDevice != null, 10000));
    }
}
