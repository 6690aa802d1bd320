/*
 * Robolectric tests that drive MainActivity end to end and check what reaches the databases, the
 * stored settings and the started intents. Most tests follow the same order: AppHost.pastFirstRun,
 * then seed heart rate through AppHost.heartRate or as Health Connect records, then start the
 * activity. After that they wait on a condition passed to until with a time limit in milliseconds,
 * act through clicks, menu items and dialogs, and assert. SQL counts through AppHost.count read
 * the app's tables. settings() reads and writes stored choices, and ShadowDialog and ShadowToast
 * expose what the screen showed.
 */
package org.cydarel.paiesque;

import static org.cydarel.paiesque.AppHost.count;
import static org.cydarel.paiesque.AppHost.settings;
import static org.cydarel.paiesque.AppHost.shown;
import static org.cydarel.paiesque.AppHost.texts;
import static org.cydarel.paiesque.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.time.LocalDate;
import java.time.ZoneId;

import android.health.connect.datatypes.Device;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.healthconnect.AppUtils;
import app.healthconnect.ImportMode;
import app.healthconnect.RepositoryHolder;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the given whole hour of today's local date as epoch seconds, using whatever zone is
     * the JVM default when called; for example todayAt(7) is today's 07:00 local time. Because
     * ZoneId.systemDefault follows TimeZone.getDefault, the delete test's zone change also shifts
     * this value.
     */
    private static long todayAt(int hour) {
        return LocalDate.now().atTime(hour, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static long hoursAgo(int hours) {
        // Epoch seconds from the wall clock minus whole hours; 3600L keeps the product a long, so
        // hoursAgo(4) is now minus 14400 seconds.
        return System.currentTimeMillis() / 1000 - 3600L * hours;
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, so its start-up
        // work has begun before the test acts.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The application's start-up work runs and the Trends screen opens on its own tab. */
    @Test
    public void appStartRunsTheOneTimeResetsAndOpensTrends() throws Exception {
        // Every test calls pastFirstRun before building the activity, so the flows below start
        // past the first-run state; the delete-all test later checks that this state is cleared.
        AppHost.pastFirstRun();
        MainActivity main = start();
        Context app = AppHost.app();
        // The formula-reset marker is the one value the test waits for, with a limit of 10000,
        // before the other start-up results are read directly.
        assertTrue(until(() -> app.getSharedPreferences("trimp_formula_reset", 0).getInt("version", 0) == 10, 10000));
        assertTrue(app.getSharedPreferences("pai_rolling_sum_reset", 0).getBoolean("done_v1", false));
        assertTrue(app.getDatabasePath("upload_queue.db").exists());
        assertEquals(R.id.btn_trends, ((MaterialButtonToggleGroup) main.findViewById(R.id.nav_toggle_group)).getCheckedButtonId());
        assertNotNull(main.methodSelector);
    }

    /** The toolbar and the bottom tabs are laid out clear of the status and navigation bars. */
    @Test
    public void toolbarAndTabsStayClearOfTheSystemBars() throws Exception {
        AppHost.pastFirstRun();
        MainActivity main = start();
        // Dispatches synthetic system-bar insets of 60 px at the top and 40 px at the bottom to
        // the decor view, so the layout must pad for them.
        androidx.core.view.ViewCompat.dispatchApplyWindowInsets(main.getWindow().getDecorView(),
                new androidx.core.view.WindowInsetsCompat.Builder().setInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars(),
                        androidx.core.graphics.Insets.of(0, 60, 0, 40)).build());
        AppHost.settle(300);
        View root = main.findViewById(R.id.main);
        // With those insets, the toolbar must start at or below 60 px and the tab group must end
        // at least 40 px above the bottom of the root view.
        assertTrue(main.findViewById(R.id.toolbar).getTop() >= 60);
        assertTrue(main.findViewById(R.id.nav_toggle_group).getBottom() <= root.getHeight() - 40);
    }

    /** The chart of the device's days, the summary panel, the legend, the layers and the text size. */
    @Test
    public void trendsShowTheCalculatedDaysWithSummaryLegendLayersAndTextSize() throws Exception {
        AppHost.pastFirstRun();
        // Keeps the id returned for the seeded device so the metrics table can be filtered by
        // DEVICE_ID rather than by name.
        long device = AppHost.heartRate("Strap", todayAt(7), 90, 150);
        MainActivity main = start();
        // Waits until the daily metrics exist for that device and the data manager is idle, so the
        // chart and panels read finished results.
        assertTrue(until(() -> count("SELECT COUNT(*) FROM daily_training_metrics WHERE DEVICE_ID = ?", String.valueOf(device)) > 0
                && !main.dataManager.isBusy(), 20000));
        assertEquals("Strap", main.currentDevice);

        main.findViewById(R.id.summary_button).performClick();
        AppHost.settle(1000);
        // The collected text of the summary is passed as the assertion message, so a failure
        // prints what the panel actually showed.
        assertTrue(texts(main.findViewById(R.id.summary_container)), texts(main.findViewById(R.id.summary_container)).contains("TRIMP"));

        main.findViewById(R.id.legend_header).performClick();
        AppHost.settle(1000);
        assertTrue(texts(main.findViewById(R.id.legend_content)).contains("ACTIVE TRIMP METHOD: BANISTER TRIMP"));

        main.findViewById(R.id.layers_button).performClick();
        AppHost.settle(300);
        // getLatestDialog returns the most recently shown dialog, which here is the one opened by
        // the layers button.
        Dialog layers = ShadowDialog.getLatestDialog();
        assertTrue(layers.isShowing());
        assertNotNull(shown(layers.getWindow().getDecorView(), "Daily TRIMP"));
        layers.dismiss();

        main.findViewById(R.id.btn_zoom_in).performClick();
        AppHost.settle(500);
        // One zoom-in click must store a text size factor of 1.1, compared within 0.001 because it
        // is a float.
        assertEquals(1.1f, main.getSharedPreferences("chart_prefs", 0).getFloat("text_size_factor", 0), 0.001f);
    }

    /** The device chooser lists the devices and the merged view; a choice is kept. */
    @Test
    public void deviceChooserSwitchesAndStoresTheDevice() throws Exception {
        AppHost.pastFirstRun();
        AppHost.heartRate("Alpha", todayAt(7), 30, 120);
        AppHost.heartRate("Beta", todayAt(9), 30, 130);
        MainActivity main = start();
        // With two seeded devices the test expects Alpha to be chosen at start, and waits for the
        // data manager to go idle before opening the chooser.
        assertTrue(until(() -> "Alpha".equals(main.currentDevice) && !main.dataManager.isBusy(), 20000));

        main.findViewById(R.id.device_button).performClick();
        AppHost.settle(500);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(shown(sheet, "Alpha"));
        assertNotNull(shown(sheet, main.getString(R.string.all_devices_merged)));
        // shown finds the visible entry labelled Beta inside the sheet; the click must store Beta
        // under device_selection as well as switch currentDevice.
        shown(sheet, "Beta").performClick();
        assertTrue(until(() -> "Beta".equals(settings().getStringSetting("device_selection", null)), 5000));
        assertEquals("Beta", main.currentDevice);

        main.findViewById(R.id.device_button).performClick();
        AppHost.settle(500);
        shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.all_devices_merged)).performClick();
        // The merged choice is held in currentDevice as the key MERGED_ALL, not as the translated
        // label shown in the sheet.
        assertTrue(until(() -> "MERGED_ALL".equals(main.currentDevice), 5000));
    }

    /** The method button cycles Banister, PAI-like, iTRIMP, Lactate and keeps the choice. */
    @Test
    public void methodButtonCyclesAndStoresTheMethod() throws Exception {
        AppHost.pastFirstRun();
        MainActivity main = start();
        AppHost.settle(1000);
        TextView method = main.findViewById(R.id.method_button);
        // With no stored choice the button starts at Banister; each click moves one step, so after
        // four clicks the cycle is back at Banister.
        assertEquals("Banister", method.getText().toString());
        method.performClick();
        assertEquals("PAI-like", method.getText().toString());
        method.performClick();
        assertEquals("iTRIMP", method.getText().toString());
        // After the two clicks that reach iTRIMP the stored chart_trimp_method value is expected
        // to be 3.
        assertTrue(until(() -> "3".equals(settings().getStringSetting("chart_trimp_method", null)), 5000));
        method.performClick();
        method.performClick();
        assertEquals("Banister", method.getText().toString());
    }

    /**
     * Health Connect read permissions granted to the application in some tests; the first entry is
     * the one the refusal test looks for among the requested permissions.
     */
    private static final String[] HEALTH = {"android.permission.health.READ_HEART_RATE",
            "android.permission.health.READ_HEART_RATE_VARIABILITY", "android.permission.health.READ_HEALTH_DATA_HISTORY"};

    /** Heart-rate records in Health Connect from a "Polar H10", one a minute from startSec on. */
    private static void healthConnectHeartRate(long startSec, int minutes, int bpm) {
        // Every record shares one Metadata whose device is a chest strap, so all of them are
        // attributed to the same device.
        List<Record> records = new ArrayList<>();
        Metadata metadata = new Metadata.Builder()
                .setDevice(new Device.Builder().setManufacturer("Polar").setModel("H10").setType(Device.DEVICE_TYPE_CHEST_STRAP).build()).build();
        // Builds one record per minute: record i starts at startSec plus 60·i seconds, lasts one
        // second and holds a single sample at its start. For example, minutes = 60 covers one
        // hour.
        for (int i = 0; i < minutes; i++) {
            Instant at = Instant.ofEpochSecond(startSec + 60L * i);
            records.add(new HeartRateRecord.Builder(metadata, at, at.plusSeconds(1),
                    Collections.singletonList(new HeartRateRecord.HeartRateSample(bpm, at))).build());
        }
        RepositoryHolder.insert(RepositoryHolder.client(AppHost.app()), records);
    }

    /** Pull to refresh imports Health Connect's heart rate and calculates the days. */
    @Test
    public void pullToRefreshImportsFromHealthConnectAndCalculates() throws Exception {
        AppHost.pastFirstRun();
        shadowOf(AppHost.app()).grantPermissions(HEALTH);
        healthConnectHeartRate(hoursAgo(4), 60, 140);
        MainActivity main = start();
        AppHost.settle(500);
        AppHost.pull((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout));
        assertTrue(until(() -> count("SELECT COUNT(*) FROM heart_rate_samples") == 60, 30000));
        assertTrue(until(() -> count("SELECT COUNT(*) FROM daily_training_metrics d JOIN devices v ON v._id = d.DEVICE_ID WHERE v.NAME = 'Polar'") > 0, 30000));
        assertTrue(until(() -> "Polar".equals(main.currentDevice), 10000));
        assertEquals(1, count("SELECT COUNT(*) FROM devices WHERE MANUFACTURER = 'Polar' AND MODEL = 'H10'"));
    }

    /**
     * Summary: six weeks of heart rate give the load (ACWR), chronic load, weekly PAI and
     * intensity rows numbers; a shorter acute window changes the load.
     */
    @Test
    public void summaryRowsComeFromSixWeeksAndFollowTheAcwrWindow() throws Exception {
        // Grants the Health Connect permissions up front, so pull to refresh imports without
        // asking.
        AppHost.pastFirstRun();
        shadowOf(AppHost.app()).grantPermissions(HEALTH);
        // Seeds 43 days, from 42 days ago to today, each starting three hours before the current
        // time. Each day has a hard block at 150 bpm followed an hour later by 30 minutes at 105
        // bpm.
        for (int day = 42; day >= 0; day--) {
            long start = hoursAgo(3) - 86_400L * day;
            // The hard block's length rotates with day % 3 * 10, evaluated as (day % 3) · 10. Days
            // 42, 41 and 40 get 40, 60 and 50 minutes, so the load varies from day to day.
            healthConnectHeartRate(start, 40 + day % 3 * 10, 150);
            healthConnectHeartRate(start + 3600, 30, 105);
        }
        MainActivity main = start();
        AppHost.settle(500);
        AppHost.pull((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout));
        // Waits until at least one day has a TRIMP_ACWR value and calculation has stopped, with a
        // limit of 60000 because 43 days are imported and computed.
        assertTrue(until(() -> count("SELECT COUNT(*) FROM daily_training_metrics WHERE TRIMP_ACWR IS NOT NULL") > 0 && !main.dataManager.isBusy(), 60000));
        main.findViewById(R.id.summary_button).performClick();
        View summary = main.findViewById(R.id.summary_container);
        assertTrue(until(() -> texts(summary).contains("ACWR"), 5000));
        String banister = texts(summary);
        // (?s) lets .* cross the line breaks in the collected text. The pattern needs a signed
        // percentage over four weeks after Chronic load, and three whole-number shares after
        // Intensity.
        assertTrue(banister, banister.matches("(?s).*Chronic load\\s+[-+]?\\d+ % in 4 weeks.*Intensity\\s+\\d+ / \\d+ / \\d+ %.*"));
        // The intensity settings show the shown device's latest zone shares.
        org.cydarel.paiesque.settings.PolarizedSettingsActivity intensity = Robolectric.buildActivity(org.cydarel.paiesque.settings.PolarizedSettingsActivity.class).setup().get();
        // A second activity is built on the same stored data to check that the intensity settings
        // read the latest zone shares.
        assertTrue(until(() -> intensity.intensityWindowsBinder.zonesText.getText().toString().contains("Week: low"), 5000));

        // Shortens the acute ACWR window to 3. The reset and the restarted calculation that follow
        // are what should make the load in the summary change.
        settings().putIntSetting(3, "acwr_acute_window", "acwr");
        settings().resetTrimpTimestamps();
        main.startPaiCalculation();
        // The old summary text is kept in banister, and the wait ends only once the panel differs
        // from it and calculation is idle.
        assertTrue(until(() -> !texts(summary).equals(banister) && !main.dataManager.isBusy(), 60000));
        // Pulls the load entry, for example ACWR 1.23, out of the first summary. The next check
        // then requires that exact text to be absent after the window change.
        String load = banister.replaceAll("(?s).*(ACWR [\\d.]+).*", "$1");
        assertTrue(texts(summary), !texts(summary).contains(load));

        main.findViewById(R.id.method_button).performClick();
        // One click on the method button moves from Banister to PAI-like, whose summary is
        // expected to show a weekly PAI out of 100.
        assertTrue(until(() -> texts(summary).matches("(?s).*PAI\\s+\\d+ of 100.*"), 10000));
    }

    /** An interrupted recording's cache is offered at start; Save moves it into recordings.db. */
    @Test
    public void unfinishedRecordingIsSavedFromTheStartDialog() throws Exception {
        AppHost.pastFirstRun();
        File cache = new File(AppHost.app().getCacheDir(), "recording_cache.db");
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(cache, null);
        // Creates the interrupted recording's cache at the app's cache directory, with the columns
        // the cache table carries, before the activity starts and looks for it.
        db.execSQL("CREATE TABLE cache_samples (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, timestamp INTEGER,"
                + " heart_rate INTEGER, rmssd INTEGER, rr_interval INTEGER, latitude REAL, longitude REAL, altitude REAL,"
                + " speed_kmh REAL, distance_km REAL, altitude_source INTEGER, user_id INTEGER, device_id INTEGER, group_id INTEGER)");
        // Twelve rows for session s1 at 130 bpm, with millisecond timestamps one second apart. The
        // test expects exactly these 12 rows to reach recording_samples.
        for (int i = 0; i < 12; i++) {
            db.execSQL("INSERT INTO cache_samples (session_id, timestamp, heart_rate, user_id, device_id, group_id) VALUES ('s1', ?, 130, 1, 1, 0)",
                    new Object[] {1_700_000_000_000L + 1000L * i});
        }
        // The database is closed before start so that the activity opens the file itself.
        db.close();
        MainActivity main = start();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(dialog).contains("Unfinished Recording"));
        shown(dialog, "Save").performClick();
        android.database.sqlite.SQLiteDatabase recordings = AppHost.app().dataManager.getRepository().getDatabase();
        assertTrue(until(() -> android.database.DatabaseUtils.longForQuery(recordings, "SELECT COUNT(*) FROM recording_samples", null) == 12, 5000));
        // Save must both copy the samples and delete the cache file.
        assertTrue(!cache.exists());
    }

    /** An import that fails shows an error on the status line; a tap retries it. */
    @Test
    public void errorStatusTapRetriesTheImport() throws Exception {
        AppHost.pastFirstRun();
        // The records are written while the Health Connect permissions are not yet granted, so the
        // queued import has nothing it may read.
        healthConnectHeartRate(hoursAgo(4), 20, 120);
        long now = System.currentTimeMillis();
        // Queues an UPDATE import range covering the last 24 hours. The start of the activity is
        // then expected to fail with a retry hint on the status line.
        AppUtils.enqueueRange(AppHost.app(), ImportMode.UPDATE, now - 86_400_000L, now);
        MainActivity main = start();
        TextView status = main.findViewById(R.id.text_progress_status);
        assertTrue(until(() -> status.isShown() && status.getText().toString().endsWith("tap to retry"), 20000));

        // Granting the permissions only now lets the tap on the progress indicator succeed,
        // bringing in the 20 seeded samples.
        shadowOf(AppHost.app()).grantPermissions(HEALTH);
        main.findViewById(R.id.progress_indicator).performClick();
        assertTrue(until(() -> count("SELECT COUNT(*) FROM heart_rate_samples") == 20, 30000));
    }

    /** The delete dialog counts today's samples of the device and deletes them; older days stay. */
    @Test
    public void deleteHeartRateRangeDeletesTodaysSamples() throws Exception {
        // The dialog counts from midnight to now: the test runs in a zone where it is noon, so
        // today's five minutes have passed at any hour of the run.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // Picks a fixed offset that puts local time at noon: offset = 12 minus the current UTC
        // hour. For example, 15:xx UTC gives −3 and 12:xx local. UTC hours 0 to 23 give +12 to
        // −11, within the allowed range of ZoneOffset.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(
                12 - java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour())));
        try {
            deleteTodaysSamples();
        } finally {
            // The previous default zone is restored even when an assertion fails, so later tests
            // run in the normal zone.
            java.util.TimeZone.setDefault(zone);
        }
    }

    private void deleteTodaysSamples() throws Exception {
        AppHost.pastFirstRun();
        // Seeds today's samples one minute after local midnight; the returned device id is used in
        // the final count.
        long device = AppHost.heartRate("Strap", todayAt(0) + 60, 5, 120);
        // Seeds samples on the previous day under the same name. The final count of 7 under the
        // first device id expects both calls to map to one device, with only today's rows removed.
        AppHost.heartRate("Strap", todayAt(0) - 86_400, 7, 120);
        MainActivity main = start();
        assertTrue(until(() -> "Strap".equals(main.currentDevice), 10000));
        shadowOf(main).clickMenuItem(R.id.menu_delete_heart_rate);
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("5 heart rate samples will be deleted"), 5000));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, 7 rows must remain for the device and the toast must report the 5
        // deleted.
        assertTrue(until(() -> count("SELECT COUNT(*) FROM heart_rate_samples WHERE DEVICE_ID = ?", String.valueOf(device)) == 7, 5000));
        assertTrue(until(() -> "Deleted 5 heart rate samples".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())), 5000));
    }

    /** Delete all asks, then wipes data and settings and opens the setup assistant. */
    @Test
    public void deleteAllWipesDataAndReopensTheSetup() throws Exception {
        AppHost.pastFirstRun();
        AppHost.heartRate("Strap", todayAt(7), 10, 120);
        MainActivity main = start();
        assertTrue(until(() -> "Strap".equals(main.currentDevice) && !main.dataManager.isBusy(), 20000));
        shadowOf(main).clickMenuItem(R.id.menu_delete_all);
        AppHost.settle(300);
        // tap presses the dialog button labelled Delete; the wipe that follows must also clear the
        // first-run flag.
        AppHost.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
        assertTrue(until(() -> count("SELECT COUNT(*) FROM heart_rate_samples") == 0 && !settings().isFirstRunComplete(), 10000));
        assertEquals(0, count("SELECT COUNT(*) FROM devices"));
        // Clearing the first-run flag is expected to start the setup assistant for a result, so
        // the test waits for that intent.
        assertTrue(until(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 5000));
        assertEquals(org.cydarel.paiesque.onboarding.SetupWizardActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** Report a bug opens the issue page in a browser; with no browser a toast says so. */
    @Test
    public void reportBugOpensTheIssuePageOrSaysThereIsNoBrowser() throws Exception {
        AppHost.pastFirstRun();
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.menu_report_bug);
        android.content.Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://issues.example/app/issues", view.getDataString());

        // checkActivities(true) makes Robolectric's startActivity throw ActivityNotFoundException
        // when nothing resolves the intent. This stands in for a device without a browser, where
        // the app must show a toast instead.
        shadowOf(main.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.menu_report_bug);
        assertEquals(main.getString(R.string.toast_no_browser), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The bottom tabs open Recording, Analysis and Chat; Trends stays checked on return. */
    @Test
    public void bottomTabsOpenTheOtherScreens() throws Exception {
        AppHost.pastFirstRun();
        // The controller is kept so that the lifecycle can be replayed after the tabs have been
        // opened.
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        String[] expected = {"org.cydarel.paiesque.recording.RecordingActivity", "org.cydarel.paiesque.analysis.AnalysisActivity",
                "org.cydarel.paiesque.chat.ChatListActivity"};
        int[] tabs = {R.id.btn_record, R.id.btn_analysis, R.id.btn_chat};
        // Each tab click must start exactly the activity at the same index of expected;
        // getNextStartedActivity consumes each intent in turn.
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            AppHost.settle(200);
            assertEquals(expected[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Pausing, stopping and resuming again stands for coming back from another screen, after
        // which Trends must be the checked tab.
        screen.pause().stop().restart().resume();
        assertEquals(R.id.btn_trends, ((MaterialButtonToggleGroup) main.findViewById(R.id.nav_toggle_group)).getCheckedButtonId());
    }

    /**
     * Pull to refresh without Health Connect access asks for it: refused, the status line says so
     * and nothing is queued; allowed, the import runs.
     */
    @Test
    public void pullToRefreshAsksForAccessAndImportsOnlyWhenAllowed() throws Exception {
        AppHost.pastFirstRun();
        healthConnectHeartRate(hoursAgo(4), 10, 130);
        MainActivity main = start();
        SwipeRefreshLayout pull = main.findViewById(R.id.swipe_refresh_layout);
        // Without granted permissions the pull must request them; the test then checks that the
        // heart rate read permission is among those requested.
        AppHost.pull(pull);
        assertTrue(until(() -> shadowOf(main).getLastRequestedPermission() != null, 5000));
        assertTrue(java.util.Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(HEALTH[0]));
        // Answers the request with a refusal. The status line must then say access was refused,
        // and peekNextRange must find no queued import range.
        AppHost.answerPermissions(main, false);
        TextView status = main.findViewById(R.id.text_progress_status);
        assertTrue(until(() -> "Health Connect access was not granted".equals(status.getText().toString()), 5000));
        assertEquals(null, AppUtils.peekNextRange(AppHost.app()));

        // The refused request object is kept so that a new request can be detected by identity
        // after the second pull.
        Object refused = shadowOf(main).getLastRequestedPermission();
        AppHost.pull(pull);
        assertTrue(until(() -> shadowOf(main).getLastRequestedPermission() != refused, 5000));
        AppHost.answerPermissions(main, true);
        assertTrue(until(() -> count("SELECT COUNT(*) FROM heart_rate_samples") == 10, 30000));
    }

    /**
     * A second refresh imports from the last sync minus one day (an UPDATE range), not the full
     * ten years again: an older record that arrived since is not read.
     */
    @Test
    public void secondRefreshImportsFromTheCheckpointMinusOneDay() throws Exception {
        AppHost.pastFirstRun();
        shadowOf(AppHost.app()).grantPermissions(HEALTH);
        healthConnectHeartRate(hoursAgo(4), 10, 130);
        MainActivity main = start();
        SwipeRefreshLayout pull = main.findViewById(R.id.swipe_refresh_layout);
        AppHost.pull(pull);
        // The first import must bring all 10 samples, finish and leave no queued range, so the
        // next pull starts from a stored checkpoint.
        assertTrue(until(() -> count("SELECT COUNT(*) FROM heart_rate_samples") == 10 && !main.dataManager.isBusy()
                && AppUtils.peekNextRange(AppHost.app()) == null, 30000));

        // Health Connect gets a record from two hours ago and one from three days ago.
        long now = System.currentTimeMillis() / 1000;
        // Two single-minute records are added after the first sync, one two hours back and one
        // three days back.
        healthConnectHeartRate(now - 7200, 1, 140);
        healthConnectHeartRate(now - 3 * 86_400, 1, 140);
        AppHost.pull(pull);
        // The second pull may add only one row, 10 + 1 = 11. The record from two hours ago lies
        // inside a range starting one day before the checkpoint; the one from three days ago lies
        // before it.
        assertTrue(until(() -> count("SELECT COUNT(*) FROM heart_rate_samples") == 11, 30000));
        assertTrue(until(() -> !main.dataManager.isBusy() && AppUtils.peekNextRange(AppHost.app()) == null, 30000));
        // Confirms the row missing from the 11 is the three-day-old record, matched by its exact
        // timestamp in seconds.
        assertEquals(0, count("SELECT COUNT(*) FROM heart_rate_samples WHERE TIMESTAMP = ?", String.valueOf(now - 3 * 86_400)));
    }

    /**
     * While the coordinator works, the data-changing menu items are disabled and marked, and the
     * setup assistant does not open; afterwards they are back.
     */
    @Test
    public void busyCoordinatorLocksTheDataMenuItems() throws Exception {
        AppHost.pastFirstRun();
        MainActivity main = start();
        AppHost.settle(1000);
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        // Keeps the coordinator busy with a task labelled Exporting that waits on the latch for up
        // to 10 seconds; the completion callback does nothing.
        main.dataManager.runWorking("Exporting", () -> release.await(10, java.util.concurrent.TimeUnit.SECONDS), done -> { });
        AppHost.settle(500);
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // onPrepareOptionsMenu is called directly on the toolbar's menu, so the items show the
        // busy state without waiting for the menu to be redrawn.
        main.onPrepareOptionsMenu(menu);
        android.view.MenuItem importCsv = menu.findItem(R.id.menu_import_csv);
        assertTrue(!importCsv.isEnabled());
        assertEquals("Import CSV (when the status line is gone)", importCsv.getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.menu_setup_wizard);
        assertEquals("Please wait until the import or calculation has finished.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // While busy, the setup assistant must not start: the toast explains why and no intent for
        // a result is queued.
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());

        // Releasing the latch lets the working task finish, after which the items must be enabled
        // again with their plain titles.
        release.countDown();
        assertTrue(until(() -> !main.dataManager.isBusy(), 5000));
        AppHost.settle(300);
        menu = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        main.onPrepareOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_import_csv).isEnabled());
        assertEquals("Import CSV", menu.findItem(R.id.menu_import_csv).getTitle().toString());
    }

    /** Discard drops an interrupted recording's cache; an empty cache is removed without asking. */
    @Test
    public void unfinishedRecordingDiscardAndEmptyCache() throws Exception {
        AppHost.pastFirstRun();
        File cache = new File(AppHost.app().getCacheDir(), "recording_cache.db");
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(cache, null);
        // A cache table with no rows must be deleted silently at start, with no dialog shown.
        db.execSQL("CREATE TABLE cache_samples (_id INTEGER PRIMARY KEY, session_id TEXT, timestamp INTEGER, heart_rate INTEGER)");
        db.close();
        start();
        assertTrue(until(() -> !cache.exists(), 5000));
        assertEquals(null, ShadowDialog.getLatestDialog());

        db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(cache, null);
        db.execSQL("CREATE TABLE cache_samples (_id INTEGER PRIMARY KEY, session_id TEXT, timestamp INTEGER, heart_rate INTEGER)");
        // One row is enough for the start dialog to appear; Discard must delete the file and
        // confirm with a toast.
        db.execSQL("INSERT INTO cache_samples (session_id, timestamp, heart_rate) VALUES ('s1', 1700000000000, 120)");
        db.close();
        start();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        AppHost.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Discard");
        assertTrue(until(() -> !cache.exists(), 5000));
        assertEquals("Recording discarded", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first search for the first shown view whose content description equals the given text;
     * returns null when none matches. String.valueOf turns a missing description into the text
     * null, so views without one never throw.
     */
    private static View described(View root, String description) {
        if (description.contentEquals(String.valueOf(root.getContentDescription())) && root.isShown()) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = described(((android.view.ViewGroup) root).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap on a day's bar opens its detail; a section's explanation links to that method's settings. */
    @Test
    public void dayDetailOpensForTheTappedDayAndLinksToTheSettings() throws Exception {
        AppHost.pastFirstRun();
        AppHost.heartRate("Strap", todayAt(7), 90, 150);
        MainActivity main = start();
        assertTrue(until(() -> count("SELECT COUNT(*) FROM daily_training_metrics") > 0 && !main.dataManager.isBusy(), 20000));
        AppHost.settle(1000);
        android.view.ViewGroup container = main.findViewById(R.id.chart_container);
        View chart = container.getChildAt(0);
        int[] at = new int[2];
        chart.getLocationInWindow(at);
        // Aims at a point 30 px in from the chart's right edge and a quarter of its height down,
        // in window coordinates taken from getLocationInWindow.
        float x = at[0] + chart.getWidth() - 30, y = at[1] + chart.getHeight() / 4f;
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart at the same point make a tap, sent through the root
        // view so it is routed as a real touch would be.
        chart.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        chart.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle(800);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(sheet), texts(sheet).contains("Training load"));

        // The explanation is opened through the content description of the section's info control,
        // because the section has no visible label to search for.
        described(sheet, "About Training load").performClick();
        AppHost.settle(300);
        View explanation = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppHost.tap(explanation, "Settings");
        // With the default Banister method, the Settings link in the explanation must open the
        // Banister settings screen for a result.
        android.content.Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("org.cydarel.paiesque.settings.BanisterSettingsActivity", settings.getComponent().getClassName());
    }
}
