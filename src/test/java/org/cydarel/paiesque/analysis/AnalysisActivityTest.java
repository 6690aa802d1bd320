/*
 * Robolectric tests that drive the analysis screen from start to finish. They fill the app's
 * process-wide recording database with a made-up ride, hand the real recording and map download
 * services' binders to bindService, build the activity, then press tabs, menu items and dialog
 * buttons and check the chart, map, TRIMP card, saved settings and written files. The static
 * helpers share state: record clears and refills the database and resets the screen's saved
 * choices, and bindRecordingService stores the download service in a static field that the map
 * download test calls directly. Order matters: the ride is recorded and services bound before the
 * activity is built, since the screen loads both during setup. settle pumps the main looper
 * between real sleeps so background loaders can post their results, and the dialog helpers act on
 * whichever dialog Robolectric saw last.
 */
package org.cydarel.paiesque.analysis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import app.analysis.MetricType;
import app.device.RecordingRepository;
import org.cydarel.paiesque.recording.RecordingService;

import org.cydarel.paiesque.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Each test gets a fresh Application, but the DataManager, its repository and the settings stores
 * outlive it, so the helpers below reset or set them explicitly rather than relying on a clean
 * start.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisActivityTest {

    /** Records a 30-min ride of one sensor through the app's recording DB, starting at start. */
    static long record(long start) {
        // Clearing is the default, so a test that records once starts with exactly 180 samples and
        // one device.
        return record(start, true);
    }

    /**
     * Inserts 180 rows spaced 10 s apart, so the last sample lies at start + 1,790,000 ms, about
     * 30 minutes in. With clear false the earlier rows stay, and the new rows use the id
     * upsertDevice returns for the same name and address; the date range tests count 360 or 540
     * samples under one device this way. Returns that device id.
     */
    static long record(long start, boolean clear) {
        Application app = RuntimeEnvironment.getApplication();
        // The app's own repository: the process-wide DataManager keeps it from test to test, so
        // the rows an earlier test made are cleared first.
        RecordingRepository repo = ((org.cydarel.paiesque.PaiesqueApplication) app).dataManager.getRecordingRepository();
        // Both tables are emptied, so rows left by any earlier test or by an earlier record call
        // cannot show up in counts such as the 180 samples checked later.
        if (clear) {
            repo.getDatabase().delete("recording_samples", null, null);
            repo.getDatabase().delete("devices", null, null);
            // The screen reopens the device and map mode chosen last, which an earlier test may have changed.
            app.core.SettingsStore settings = (app.core.SettingsStore) ((org.cydarel.paiesque.PaiesqueApplication) app).dataManager.delegate;
            // An empty device type, online maps and a 7-day downsampling threshold put the screen
            // back to the state the tests expect, whatever an earlier test chose.
            settings.putStringSetting("analysis_last_device_type", "", "general");
            settings.putBoolean("offline_mode", false);
            settings.putGeneralInt(7, "downsample_threshold_days");
        }
        // The rows below carry user_id 1, and the user row is ensured before any sample is
        // written.
        repo.ensureUserExists();
        long device = repo.upsertDevice("Polar H10 1234", "AA:BB:CC:DD:EE:FF", "Polar", "H10", null, null, null);
        SQLiteDatabase db = repo.getDatabase();
        // Worked values: heart rate is 100 + i % 80, so it climbs 100 to 179 and wraps, and the
        // last row (i = 179) has 100 + 19 = 119 bpm, the value the live tab test expects. Latitude
        // and longitude step 0.0005 per row, from 48.0 / 9.0 to 48.0895 / 9.0895, and distance
        // reaches 179 × 0.05 = 8.95 km.
        for (int i = 0; i < 180; i++) {
            ContentValues v = new ContentValues();
            v.put("user_id", 1);
            v.put("device_id", device);
            v.put("group_id", 0);
            v.put("timestamp", start + i * 10_000L);
            v.put("heart_rate", 100 + (i % 80));
            v.put("rmssd", 40);
            v.put("rr_interval", 600);
            v.put("latitude", 48.0 + i * 0.0005);
            v.put("longitude", 9.0 + i * 0.0005);
            v.put("altitude", 300.0 + i);
            v.put("speed_kmh", 20.0);
            v.put("distance_km", i * 0.05);
            v.put("altitude_source", 0);
            db.insert("recording_samples", null, v);
        }
        // The id lets callers attach more rows to the same device.
        return device;
    }

    /**
     * Overwritten by each bindRecordingService call; the map download test feeds it the
     * started-service intent by hand because Robolectric does not run startService itself.
     */
    static MapDownloadService downloads;

    /** Lets bindService hand over the real RecordingService's binder, as the system would. */
    static RecordingService bindRecordingService() {
        // The services are only created, not started. Their binders are registered for the exact
        // intents the screen builds, so a bindService with a matching component gets them as the
        // system would hand them over.
        Application app = RuntimeEnvironment.getApplication();
        RecordingService service = Robolectric.buildService(RecordingService.class).create().get();
        Intent intent = new Intent(app, RecordingService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        Intent download = new Intent(app, MapDownloadService.class);
        // The map download service gets the same treatment, and the instance is kept in the static
        // field for direct onStartCommand calls.
        downloads = Robolectric.buildService(MapDownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(download, download.getComponent(), downloads.onBind(download));
        return service;
    }

    /**
     * Depth-first search returning the first view whose text equals text or whose hint, turned
     * into a string, equals it. Unlike Views.text it also matches input fields, which is how
     * fields are found by their hint. A view with no hint yields the string "null", so searching
     * for "null" would match such views. Returns null when nothing matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText()) || text.equals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Switches sharing on as the settings screen does. The settings stores are process-wide and
     * outlive a test's Application, so each one the screens read is set.
     */
    static void enableSharing(Application context) {
        // The same flag is written to all three stores because each screen reads its own one, and
        // these stores outlive the Application that the test passes in.
        org.cydarel.paiesque.PaiesqueApplication paiesque = (org.cydarel.paiesque.PaiesqueApplication) context;
        app.health.PrefsProvider.settings(context).putBoolean("sharing_enabled", true);
        ((app.core.SettingsStore) paiesque.dataManager.delegate).putBoolean("sharing_enabled", true);
        ((app.core.SettingsStore) paiesque.components.settings).putBoolean("sharing_enabled", true);
    }

    /**
     * The do-while idles the main looper at least once, even for ms 0. The 50 ms sleeps give
     * background threads real time to finish and post, and the idle after the deadline runs
     * whatever they posted during the last sleep.
     */
    static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the non-empty texts of shown views depth-first into out and returns it. isShown is
     * false under any hidden ancestor, so text in GONE tabs or closed panels is left out. Input
     * fields count too, since they are TextViews.
     */
    static List<String> texts(View view, List<String> out) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void choosesSessionShowsChartMapAndTrimp() throws Exception {
        // Starting an hour ago puts the whole ride in the past, so the screen treats it as a
        // finished recording.
        record(System.currentTimeMillis() - 3_600_000L);
        bindRecordingService();
        // setup() takes the activity through create, start, resume and visible, which starts the
        // loading the settle waits for.
        ActivityController<AnalysisActivity> c = Robolectric.buildActivity(AnalysisActivity.class).setup();
        settle(3000);
        AnalysisActivity a = c.get();
        List<String> shown = texts(a.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Polar H10 1234"));
        SessionChartView chart = a.findViewById(R.id.chart_view);
        // All 180 rows arrive, with no downsampling for a single short ride.
        assertEquals(180, chart.samples.size());
        // The map is reached through the controller's helper. A "route-high" source only exists
        // once the route has been drawn in heart-rate zone colours.
        org.maplibre.android.maps.Style style = ((org.maplibre.android.maps.MapLibreMap) ((app.analysis.MapHelper) a.mapController.delegate).locationHelper.map).getStyle();
        assertNotNull("zone-coloured route on the map", style.getSource("route-high"));
        // The TRIMP card lives on the summary tab, so it is opened before the card's visibility is
        // checked.
        a.findViewById(R.id.tab_summary).performClick();
        settle(500);
        TrimpSummaryCard card = a.findViewById(R.id.trimp_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        // "TRIMP: --" is the card's empty text; any other value means a total was computed from
        // the samples.
        assertNotEquals("TRIMP: --", card.totalTrimpText.getText().toString());
    }

    /**
     * Shared opening for most tests: one 30-minute ride, both services bound, and 3 s for loading.
     */
    static AnalysisActivity openWithRecording() throws Exception {
        record(System.currentTimeMillis() - 3_600_000L);
        bindRecordingService();
        AnalysisActivity a = Robolectric.buildActivity(AnalysisActivity.class).setup().get();
        settle(3000);
        return a;
    }

    /** Taps the day cell of the month shown in container. */
    static void tapDay(android.widget.LinearLayout container, int day) {
        // The label of a day cell is a child of the clickable cell, so its parent is clicked.
        // Searching only inside one grid keeps the same day number in the other month grid from
        // matching first. A day not shown gives a null label and a NullPointerException.
        View label = find(container, String.valueOf(day));
        ((View) label.getParent()).performClick();
    }

    @Test
    public void dateRangeCoversTheChosenDays() throws Exception {
        // Noon local time keeps the ride and the ride a day later each inside one local calendar
        // day, so each day holds exactly 180 samples.
        long march10 = java.time.LocalDate.of(2026, 3, 10).atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        record(march10);
        // clear false keeps the first day's rows, giving two days of data on one device.
        record(march10 + 86_400_000L, false);
        bindRecordingService();
        AnalysisActivity a = Robolectric.buildActivity(AnalysisActivity.class).setup().get();
        settle(3000);
        SessionChartView chart = a.findViewById(R.id.chart_view);
        // The latest day with data first.
        assertEquals(180, chart.samples.size());
        // Choosing both days loads 180 + 180 = 360 samples, below the 7-day threshold record set,
        // so nothing is downsampled.
        chooseRange(a, 10, 11);
        assertEquals(360, chart.samples.size());
        // The button shows the chosen range as day.month – day.month.
        assertEquals("10.03 – 11.03", ((TextView) a.findViewById(R.id.date_range_button)).getText().toString());
    }

    /** Picks the days from and to of March in the date range dialog and applies them. */
    static void chooseRange(AnalysisActivity a, int from, int to) throws Exception {
        // Opens the range dialog; the fragment is found by its tag so its two month grids and
        // apply button can be reached directly.
        a.findViewById(R.id.date_range_button).performClick();
        settle(500);
        app.analysis.RangeCalendarDialogFragment range = (app.analysis.RangeCalendarDialogFragment) a.getSupportFragmentManager().findFragmentByTag("RangeCalendarDialog");
        tapDay(range.startGridContainer, from);
        tapDay(range.endGridContainer, to);
        // Nothing is reloaded until apply is pressed; the 3 s settle covers that reload.
        range.applyButton.performClick();
        settle(3000);
    }

    /**
     * A fixed screen size gives the chart and map stable dimensions, which the pan distance and
     * map bounds checks below depend on.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void rangeOverTheThresholdOpensOnItsLastDay() throws Exception {
        long march10 = java.time.LocalDate.of(2026, 3, 10).atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        record(march10);
        record(march10 + 86_400_000L, false);
        // A third day, so the range is three days long.
        long march12 = march10 + 2 * 86_400_000L;
        record(march12, false);
        // The first two days were ridden a degree further north.
        RecordingRepository repo = ((org.cydarel.paiesque.PaiesqueApplication) RuntimeEnvironment.getApplication()).dataManager.getRecordingRepository();
        // Only rows before the third day's start move, from about 48.0 to 49.0, so the first two
        // days' tracks lie a degree away from the third.
        repo.getDatabase().execSQL("UPDATE recording_samples SET latitude = latitude + 1 WHERE timestamp < ?", new Object[] {march12});
        bindRecordingService();
        AnalysisActivity a = Robolectric.buildActivity(AnalysisActivity.class).setup().get();
        settle(3000);
        // The screen opens on the last day with data, so this is the third day's TRIMP alone.
        TrimpSummaryCard card = a.findViewById(R.id.trimp_card);
        String lastDayTrimp = card.totalTrimpText.getText().toString();
        chooseRange(a, 10, 12);
        // Over the whole range the total differs from the single day.
        assertNotEquals(lastDayTrimp, card.totalTrimpText.getText().toString());
        org.maplibre.android.maps.MapLibreMap map = (org.maplibre.android.maps.MapLibreMap) ((app.analysis.MapHelper) a.mapController.delegate).locationHelper.map;
        // The camera is moved far off so that the later bounds check proves the screen moved it
        // back onto the track.
        map.moveCamera(org.maplibre.android.camera.CameraUpdateFactory.newLatLngZoom(new org.maplibre.android.geometry.LatLng(40.0, 2.0), 10));
        // In the downsampling dialog the threshold spinner directly follows its label in the same
        // form, so it is found by index; entry 0 is chosen and the dialog is confirmed.
        shadowOf(a).clickMenuItem(R.id.action_downsampling);
        settle(300);
        View label = dialogView("Time threshold (days)");
        ViewGroup form = (ViewGroup) label.getParent();
        ((android.widget.Spinner) form.getChildAt(form.indexOfChild(label) + 1)).setSelection(0);
        positive();
        settle(3000);
        SessionChartView chart = a.findViewById(R.id.chart_view);
        // All 3 × 180 = 540 samples are loaded, yet the visible window starts at the third day's
        // first sample.
        assertEquals(540, chart.samples.size());
        assertEquals(march12, chart.getVisibleTimeRange()[0]);
        // The card follows the visible window, so it shows the third day's TRIMP again.
        assertEquals(lastDayTrimp, card.totalTrimpText.getText().toString());
        // 48.05 is the third day's sample i = 100 (48.0 + 100 × 0.0005); 49.05 is the same sample
        // on a shifted day. The map fits the visible day only.
        org.maplibre.android.geometry.LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(shown.contains(new org.maplibre.android.geometry.LatLng(48.05, 9.05)));
        assertFalse(shown.contains(new org.maplibre.android.geometry.LatLng(49.05, 9.05)));
        // Two fingers drag the chart back to the first day.
        org.cydarel.paiesque.Touch.pan(chart, 2000);
        assertEquals(march10, chart.getVisibleTimeRange()[0]);
    }

    @Test
    public void chartCursorMovesMapAndZoomRecomputesTrimp() throws Exception {
        AnalysisActivity a = openWithRecording();
        SessionChartView chart = a.findViewById(R.id.chart_view);
        TrimpSummaryCard card = a.findViewById(R.id.trimp_card);
        // The duration is read before zooming, while it covers the whole ride, so the change after
        // the pinch can be seen.
        String fullDuration = card.durationText.getText().toString();
        float mid = chart.getWidth() / 2f;
        // A tap mid-chart sets the hovered sample, which is what moves the map cursor.
        org.cydarel.paiesque.Touch.tap(chart, mid, 50);
        assertNotNull(chart.hoveredSample);
        pinch(chart);
        assertTrue(chart.zoom > 1f);
        // After zooming the card shows the duration of the narrower visible window.
        assertNotEquals(fullDuration, card.durationText.getText().toString());
    }

    /** Spreads two fingers on the chart, so a window of the track stays visible. */
    static void pinch(SessionChartView chart) throws Exception {
        // The settle lets the chart's window change reach the card and map.
        org.cydarel.paiesque.Touch.pinch(chart);
        settle(1500);
    }

    /** The recorded ride, zoomed in on the chart, then the menu item acting on the visible range. */
    static AnalysisActivity zoomedInThen(int menuItem) throws Exception {
        // Zooming first means the menu action works on a slice of the track, which
        // assertVisibleSlice then checks.
        AnalysisActivity a = openWithRecording();
        pinch(a.findViewById(R.id.chart_view));
        shadowOf(a).clickMenuItem(menuItem);
        settle(1500);
        return a;
    }

    @Test
    public void sendVisibleRangeAsGpx() throws Exception {
        AnalysisActivity a = zoomedInThen(R.id.action_send_visible_track);
        // The share goes out as a chooser whose EXTRA_INTENT holds the actual ACTION_SEND intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/gpx+xml", send.getType());
        // The GPX file is written into the cache's shared folder, and exactly one file is expected
        // there.
        java.io.File[] files = new java.io.File(a.getCacheDir(), "shared").listFiles();
        assertEquals(1, files.length);
        assertVisibleSlice(files[0]);
    }

    @Test
    public void wholeTrackIsSentWithGapsNotCompressed() throws Exception {
        AnalysisActivity a = openWithRecording();
        // Gap compression is switched off through the chart options before sending, then the whole
        // unzoomed track is shared.
        shadowOf(a).clickMenuItem(R.id.action_chart_options);
        settle(300);
        ((android.widget.CheckBox) dialogView("Compress gaps (hide idle time)")).setChecked(false);
        positive();
        settle(500);
        shadowOf(a).clickMenuItem(R.id.action_send_visible_track);
        settle(1500);
        java.io.File[] files = new java.io.File(a.getCacheDir(), "shared").listFiles();
        assertEquals(1, files.length);
        // Splitting on "<trkpt" yields one more piece than there are occurrences, so length - 1
        // counts the track points; all 180 are written.
        assertEquals(180, new String(java.nio.file.Files.readAllBytes(files[0].toPath())).split("<trkpt").length - 1);
    }

    /** The GPX file holds the zoomed-in slice of the 180 samples only; gives its point count. */
    static int assertVisibleSlice(java.io.File gpx) throws java.io.IOException {
        // More than 10 points shows a real slice was written, fewer than 180 shows it is not the
        // whole ride.
        int points = new String(java.nio.file.Files.readAllBytes(gpx.toPath())).split("<trkpt").length - 1;
        assertTrue("visible slice only: " + points, points > 10 && points < 180);
        return points;
    }

    @Test
    public void exportVisibleRangeWritesGpxAndCsvToChosenFolder() throws Exception {
        AnalysisActivity a = zoomedInThen(R.id.action_export_visible_track);
        assertNotNull(dialogView("Export visible range?"));
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(500);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        java.io.File folder = new java.io.File(a.getCacheDir(), "Exports");
        // The folder pick is answered with a tree URI that the test's documents provider builds
        // for a folder in the cache, so the export writes real files there.
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(org.cydarel.paiesque.FolderDocumentsProvider.tree(folder)));
        settle(2000);
        assertEquals("Export complete", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        String[] names = folder.list();
        // Sorting puts the .csv before the .gpx, so names[0] and names[1] are known. The pattern
        // expects the device name with underscores and two date-time stamps of 8 and 6 digits.
        java.util.Arrays.sort(names);
        assertEquals(2, names.length);
        assertTrue(names[0], names[0].matches("Paiesque_Export_Polar_H10_1234_\\d{8}_\\d{6}_\\d{8}_\\d{6}\\.csv"));
        assertEquals(names[0].replace(".csv", ".gpx"), names[1]);
        int points = assertVisibleSlice(new java.io.File(folder, names[1]));
        // The CSV has one header line plus one line per GPX point.
        assertEquals(points + 1, java.nio.file.Files.readAllLines(new java.io.File(folder, names[0]).toPath()).size());
    }

    @Test
    public void importCsvTrackShowsItUnsaved() throws Exception {
        AnalysisActivity a = openWithRecording();
        java.io.File csv = new java.io.File(a.getCacheDir(), "ride.csv");
        StringBuilder b = new StringBuilder("timestamp,heart_rate,latitude,longitude,altitude_m,altitude_source,speed_kmh,distance_km,rmssd_1min_ms,rr_interval_ms,user_uuid,device_display_name,device_manufacturer,device_model\n");
        for (int i = 0; i < 60; i++) {
            b.append(1_777_000_000_000L + i * 5000L).append(',').append(120 + i).append(',').append(47.0 + i * 0.001)
                    .append(",8.0,400,0,18.0,").append(i * 0.1).append(",35,650,u1,Garmin HRM,Garmin,HRM-Pro\n");
        }
        java.nio.file.Files.write(csv.toPath(), b.toString().getBytes());
        SessionChartView chart = importViewOnly(a, csv, "Garmin HRM");
        assertEquals(60, chart.samples.size());
        assertEquals(View.VISIBLE, a.ephemeralBanner.getVisibility());
        // Shown only: recordings.db still holds just the recorded ride.
        assertEquals(180L, android.database.DatabaseUtils.queryNumEntries(a.trackController.store.getDatabase(), "recording_samples"));
    }

    @Test
    public void importedTrackHidesTheDateRangeButton() throws Exception {
        AnalysisActivity a = openWithRecording();
        assertEquals(View.VISIBLE, a.findViewById(R.id.date_range_button).getVisibility());
        java.io.File csv = new java.io.File(a.getCacheDir(), "short.csv");
        java.nio.file.Files.write(csv.toPath(), ("timestamp,heart_rate,latitude,longitude,altitude_m,altitude_source,speed_kmh,distance_km,rmssd_1min_ms,rr_interval_ms,user_uuid,device_display_name,device_manufacturer,device_model\n"
                + "1777000000000,120,47.0,8.0,400,0,18.0,0,35,650,u1,Garmin HRM,Garmin,HRM-Pro\n"
                + "1777000005000,121,47.001,8.0,400,0,18.0,0.1,35,650,u1,Garmin HRM,Garmin,HRM-Pro\n").getBytes());
        importViewOnly(a, csv, "Garmin HRM");
        assertEquals(View.VISIBLE, a.ephemeralBanner.getVisibility());
        // An imported track has no day range to choose from, so the button is hidden while its
        // banner shows.
        assertEquals(View.GONE, a.findViewById(R.id.date_range_button).getVisibility());
    }

    /** Picks file through the import menu and shows it without saving; the dialog names the device. */
    private static SessionChartView importViewOnly(AnalysisActivity a, java.io.File file, String device) throws InterruptedException {
        // The import menu starts ACTION_OPEN_DOCUMENT, and the pick is answered with a plain file
        // URI.
        shadowOf(a).clickMenuItem(R.id.action_import_track);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        settle(2000);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The import dialog lists the device name read from the file before the option is chosen.
        assertTrue(texts(dialog.getWindow().getDecorView(), new ArrayList<>()).contains(device));
        // "View only (not saved)" is chosen, then the dialog is confirmed.
        find(dialog.getWindow().getDecorView(), "View only (not saved)").performClick();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(3000);
        return a.findViewById(R.id.chart_view);
    }

    @Test
    public void importGpxTrackAsTheAppExportsIt() throws Exception {
        AnalysisActivity a = openWithRecording();
        List<app.analysis.HeartRateSample> ride = new ArrayList<>();
        // 40 samples at 5 s steps, with heart rate 120 + i and latitude 47.0 + 0.001 × i.
        for (int i = 0; i < 40; i++) {
            ride.add(new app.analysis.HeartRateSample(1_777_000_000_000L + i * 5000L, 47.0 + i * 0.001, 8.0, 400.0, 18f, 120 + i, 0, 0, null, 0L, 0L, 0L));
        }
        java.io.File gpx = new java.io.File(a.getCacheDir(), "ride.gpx");
        try (java.io.OutputStream out = new java.io.FileOutputStream(gpx)) {
            // The app's own GPX writer makes the file, so the import is checked against exactly
            // what an export produces.
            app.device.ExportUtils.writeGpx(ride, out, "Wahoo TICKR", null);
        }
        SessionChartView chart = importViewOnly(a, gpx, "Wahoo TICKR");
        assertEquals(40, chart.samples.size());
        // Worked check for i = 39: timestamp base + 39 × 5000 = base + 195,000, heart rate 159,
        // latitude 47.039, speed unchanged at 18.
        app.analysis.HeartRateSample last = chart.samples.get(39);
        assertEquals(1_777_000_195_000L, last.timestamp);
        assertEquals(159, last.heartRate);
        assertEquals(47.039, last.latitude, 1e-9);
        assertEquals(18f, last.speed, 0.01f);
    }

    static View dialogView(String text) {
        // Searches the latest dialog, and since find also matches hints, input fields are found by
        // their hint text.
        return find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    @Test
    public void addAndChooseTileServer() throws Exception {
        AnalysisActivity a = openWithRecording();
        shadowOf(a).clickMenuItem(R.id.action_map_settings);
        // Map settings opens as a dialog; its view is kept, and the add button opens a second
        // dialog.
        settle(500);
        View mapSettings = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialogView("Add custom server").performClick();
        settle(500);
        ((TextView) dialogView("Name")).setText("Local tiles");
        ((TextView) dialogView("URL with {z}/{x}/{y}")).setText("http://127.0.0.1:8999/{z}/{x}/{y}.png");
        ((TextView) dialogView("API key (optional)")).setText("k123");
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(500);
        // The new server is saved in the "tile_servers" setting.
        assertTrue(a.settings.getStringSetting("tile_servers", "").contains("127.0.0.1:8999"));
        shadowOf(a).clickMenuItem(R.id.action_map_settings);
        settle(500);
        ((android.widget.RadioButton) dialogView("Local tiles")).setChecked(true);
        settle(1000);
        assertEquals("Local tiles", a.settings.getStringSetting("analysis_tile_server", ""));
        org.maplibre.android.maps.Style style = ((org.maplibre.android.maps.MapLibreMap) ((app.analysis.MapHelper) a.mapController.delegate).locationHelper.map).getStyle();
        // The map style built for the server holds both the URL and the key.
        assertTrue(style.getJson().contains("127.0.0.1:8999"));
        assertTrue(style.getJson().contains("k123"));

        // Edit: the URL and a header change in place; a blank URL is refused.
        ((ViewGroup) dialogView("Local tiles").getParent()).getChildAt(1).performClick();
        settle(500);
        ((TextView) dialogView("URL with {z}/{x}/{y}")).setText("http://127.0.0.1:8998/{z}/{x}/{y}.png");
        ((TextView) dialogView("Headers, one \"Name: value\" per line")).setText("X-Time: 10:30");
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(500);
        String stored = a.settings.getStringSetting("tile_servers", "");
        // The old port is replaced in place, and the header line is split at its first colon only,
        // so the value "10:30" keeps its own colon.
        assertTrue(stored, stored.contains("127.0.0.1:8998") && !stored.contains("8999") && stored.contains("[\"X-Time\",\"10:30\"]"));
        shadowOf(a).clickMenuItem(R.id.action_map_settings);
        settle(500);
        dialogView("Add custom server").performClick();
        settle(500);
        ((TextView) dialogView("Name")).setText("Blank");
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        assertEquals("Name and URL required", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The stored list is unchanged after the refusal.
        assertEquals(stored, a.settings.getStringSetting("tile_servers", ""));
    }

    @Test
    public void offlineMapFileIsAddedChosenAndDeleted() throws Exception {
        AnalysisActivity a = openWithRecording();
        java.io.File picked = new java.io.File(a.getCacheDir(), "swabia.map");
        // The test helper writes a map file with the given bounds, which lie around the recorded
        // track.
        MapFiles.write(picked, 47.9, 8.9, 48.2, 9.2);
        shadowOf(a).clickMenuItem(R.id.action_map_settings);
        settle(500);
        ((android.widget.RadioButton) dialogView("Offline")).setChecked(true);
        dialogView("Add map file").performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        settle(1000);
        // The picked file is copied into the app's offline_maps folder under its own name.
        java.io.File stored = new java.io.File(a.getFilesDir(), "offline_maps/swabia.map");
        assertTrue(stored.exists());
        ((android.widget.RadioButton) dialogView("swabia")).setChecked(true);
        settle(2000);
        assertEquals("swabia.map", a.settings.getStringSetting("offline_map_filename", ""));
        // Choosing the file swaps the online map view for the offline one and loads that stored
        // copy.
        assertEquals(View.VISIBLE, a.findViewById(R.id.map_view_offline).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.map_view).getVisibility());
        assertEquals(stored, ((app.analysis.MapHelper) a.mapController.delegate).offlineHelper.loadedFile);
        shadowOf(a).clickMenuItem(R.id.action_map_settings);
        settle(500);
        // The ✕ button on the file's row asks for confirmation before deleting.
        dialogView("\u2715").performClick();
        settle(500);
        assertNotNull(dialogView("Delete swabia?"));
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1000);
        assertFalse(stored.exists());
        // Deleting removes the copy and clears the chosen file setting.
        assertEquals("", a.settings.getStringSetting("offline_map_filename", ""));
        // Back to the online map.
        shadowOf(a).clickMenuItem(R.id.action_map_settings);
        settle(500);
        ((android.widget.RadioButton) dialogView("Online")).setChecked(true);
        settle(1000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.map_view).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.map_view_offline).getVisibility());
    }

    /** The download row's status line in the open map settings, or null while it has no row. */
    static String downloadStatus(String fileName) {
        // The file name's view sits two levels below the row item, and the item's third child
        // holds the status text. Returns null when the name is not listed as a download.
        View row = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), fileName);
        if (row == null) return null;
        ViewGroup item = (ViewGroup) row.getParent().getParent();
        return ((TextView) item.getChildAt(2)).getText().toString();
    }

    @Test
    public void browsedMapDownloadsWithProgressAndCancel() throws Exception {
        AnalysisActivity a = openWithRecording();
        java.io.File made = new java.io.File(a.getCacheDir(), "made.map");
        MapFiles.write(made, 47.0, 7.0, 49.0, 11.0);
        byte[] map = java.nio.file.Files.readAllBytes(made.toPath());
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        // Port 0 gives a free port. The server sends the first half of the map and flushes it, so
        // the client can show progress partway through.
        com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/maps/", ex -> {
            // Files under slow/ stop halfway until the test lets them go on.
            boolean slow = ex.getRequestURI().getPath().contains("/slow/");
            ex.sendResponseHeaders(200, map.length);
            try {
                ex.getResponseBody().write(map, 0, map.length / 2);
                ex.getResponseBody().flush();
                // Paths under slow/ wait on the latch for up to 20 s before sending the rest.
                if (slow) release.await(20, java.util.concurrent.TimeUnit.SECONDS);
                ex.getResponseBody().write(map, map.length / 2, map.length - map.length / 2);
            } catch (InterruptedException | java.io.IOException ignored) {
                // the client hung up
            }
            ex.close();
        });
        // A thread pool lets the slow request block while the other download is served.
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        try {
            shadowOf(a).clickMenuItem(R.id.action_map_settings);
            settle(500);
            ((android.widget.RadioButton) dialogView("Offline")).setChecked(true);
            dialogView("Browse online maps").performClick();
            settle(500);
            android.widget.ListView repos = ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
            repos.performItemClick(repos.getChildAt(0), 0, 0);
            settle(500);
            Intent browse = shadowOf(a).getNextStartedActivity();
            // The browse option opens the browser screen on the built-in map repository URL.
            assertTrue(browse.getStringExtra("initial_url").contains("mapsforge.org/maps/"));
            // The run's map server stands in for the repository.
            String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/maps/";
            // One slow and one fast download are started the same way, each through a fresh
            // browser screen pointed at the local server.
            for (String link : new String[] {base + "slow/alps.map", base + "swabia.map"}) {
                OnlineMapBrowserActivity browser = Robolectric.buildActivity(OnlineMapBrowserActivity.class,
                        new Intent(browse).putExtra("initial_url", base)).setup().get();
                // The empty loop drains earlier started-service intents, so the next poll returns
                // the one the link click starts.
                while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
                    // services the screen started earlier
                }
                // The browser's WebViewClient intercepts a .map link and returns true instead of
                // loading it.
                assertTrue(shadowOf(browser.webView).getWebViewClient().shouldOverrideUrlLoading(browser.webView, link));
                // The started intent is handed to the service by hand, each with start id 1.
                downloads.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
                // Reopening map settings makes its list show the download rows.
                shadowOf(a).clickMenuItem(R.id.action_map_settings);
                settle(1000);
            }
            long end = System.currentTimeMillis() + 10_000;
            // Polls for up to 10 s until the slow row shows a percentage and the fast download's
            // toast has appeared.
            while ((!String.valueOf(downloadStatus("alps.map")).contains("%")
                    || !"Map downloaded: swabia.map".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())))
                    && System.currentTimeMillis() < end) {
                settle(200);
            }
            // Half of the file has come: "49% (4.0 KB / 8.1 KB)".
            assertTrue(downloadStatus("alps.map"), downloadStatus("alps.map").matches("(4[0-9]|50)% \\(.* KB / .* KB\\)"));
            assertEquals("Map downloaded: swabia.map", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            assertNotNull(dialogView("swabia"));
            // The finished file is listed as a map and no longer has a download row.
            assertNull(downloadStatus("swabia.map"));

            ((ViewGroup) find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "alps.map").getParent()).getChildAt(1).performClick();
            release.countDown();
            settle(2000);
            assertNull(downloadStatus("alps.map"));
            java.io.File maps = new java.io.File(a.getFilesDir(), "offline_maps");
            // Cancelling leaves no partial file: only the finished map is in offline_maps.
            assertEquals(java.util.Arrays.asList("swabia.map"), java.util.Arrays.asList(maps.list()));
        } finally {
            // The finally block releases the latch and stops the server even when an assertion
            // fails, so no handler thread is left waiting.
            release.countDown();
            http.stop(0);
        }
    }

    @Test
    public void uploadVisibleRangeGivesShareLink() throws Exception {
        java.io.File data = java.nio.file.Files.createTempDirectory("share").toFile();
        // A sharing server on a free port stores uploads under a temporary folder.
        server.SharingServer host = server.SharingServer.start(0, data, null);
        try {
            Application context = RuntimeEnvironment.getApplication();
            ArrayList<app.health.ServerConfig> servers = new ArrayList<>();
            // The local server is saved as the single configured server, and sharing is switched
            // on before the screen opens so it reads the flag at start.
            servers.add(new app.health.ServerConfig(host.baseUrl(), null, true));
            app.health.PrefsProvider.save(context, servers);
            enableSharing(context);
            AnalysisActivity a = openWithRecording();
            pinch(a.findViewById(R.id.chart_view));
            shadowOf(a).clickMenuItem(R.id.action_share_visible_track);
            settle(1500);
            ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            settle(4000);
            List<String> shown = texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
            java.io.File[] shares = new java.io.File(data, "share").listFiles();
            // One upload lands in the server's share folder, and the dialog shows a link under the
            // server's base URL.
            assertEquals(1, shares.length);
            assertTrue(shown.toString(), shown.toString().contains(host.baseUrl() + "index.html?solo="));
        } finally {
            host.stop();
        }
    }

    static void positive() {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void tabsSwitchBetweenChartLastStatsAndTrimp() throws Exception {
        AnalysisActivity a = openWithRecording();
        a.findViewById(R.id.tab_live).performClick();
        settle(300);
        assertEquals(View.GONE, a.findViewById(R.id.chart_view).getVisibility());
        assertEquals(View.VISIBLE, a.liveStatusView.getVisibility());
        // The live tab shows the last sample: i = 179 gives 100 + 179 % 80 = 119 bpm.
        assertEquals("119 bpm", ((TextView) a.findViewById(R.id.live_hr)).getText().toString());
        a.findViewById(R.id.tab_chart).performClick();
        settle(300);
        assertEquals(View.VISIBLE, a.findViewById(R.id.chart_view).getVisibility());
        // Going back to the chart tab hides the live view again.
        assertEquals(View.GONE, a.liveStatusView.getVisibility());
    }

    @Test
    public void chartOptionsAndDownsamplingAreKept() throws Exception {
        AnalysisActivity a = openWithRecording();
        shadowOf(a).clickMenuItem(R.id.action_chart_options);
        settle(300);
        ((android.widget.CheckBox) dialogView("Speed")).setChecked(false);
        ((android.widget.CheckBox) dialogView("HRV (RMSSD)")).setChecked(true);
        positive();
        settle(500);
        SessionChartView chart = a.findViewById(R.id.chart_view);
        assertEquals(java.util.Arrays.asList(MetricType.HR, MetricType.HRV), chart.getActiveMetrics());
        // The second metric is saved by its name.
        assertEquals("HRV", a.settings.getString("analysis_metric2", ""));
        shadowOf(a).clickMenuItem(R.id.action_downsampling);
        settle(300);
        ((android.widget.CheckBox) dialogView("Show tracks for all devices")).setChecked(true);
        positive();
        settle(500);
        assertTrue(a.settings.getBooleanSetting("show_all_tracks", false));
    }

    @Test
    public void publicLiveTrackIsSwitchedOn() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Sharing must be on before the screen opens for the public live option to be offered.
        enableSharing(context);
        AnalysisActivity a = openWithRecording();
        shadowOf(a).clickMenuItem(R.id.action_share_public_live);
        settle(3000);
        ((android.widget.CheckBox) dialogView("Enable public live track")).setChecked(true);
        ((android.widget.CheckBox) dialogView("Position only (no heart rate, no track)")).setChecked(true);
        positive();
        settle(1000);
        // Both checkboxes end up in settings after confirming.
        assertTrue(a.settings.isPublicLiveSharing());
        assertTrue(a.settings.getBooleanSetting("sharing_location_only", false));
    }

    @Test
    public void locateMeFollowsGpsAndRecentreReturnsToTrack() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Location permissions and a recent GPS fix far from the ride let locate-me work without a
        // live provider.
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(46.5);
        fix.setLongitude(7.5);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation("gps", fix);
        AnalysisActivity a = openWithRecording();
        org.maplibre.android.maps.MapLibreMap map = (org.maplibre.android.maps.MapLibreMap) ((app.analysis.MapHelper) a.mapController.delegate).locationHelper.map;
        a.findViewById(R.id.btn_locate_me).performClick();
        settle(1000);
        // The first click turns tracking on and puts the camera in tracking mode; the second click
        // turns it off.
        assertTrue(((app.analysis.MapHelper) a.mapController.delegate).locationTracking);
        assertEquals(org.maplibre.android.location.modes.CameraMode.TRACKING, map.getLocationComponent().getCameraMode());
        a.findViewById(R.id.btn_locate_me).performClick();
        settle(500);
        assertFalse(((app.analysis.MapHelper) a.mapController.delegate).locationTracking);
        // The camera is moved far off before recentring, so the check shows a real move.
        map.moveCamera(org.maplibre.android.camera.CameraUpdateFactory.newLatLng(new org.maplibre.android.geometry.LatLng(40.0, 2.0)));
        a.findViewById(R.id.btn_recentre).performClick();
        settle(1000);
        // Recentring fits the track, which spans 48.0 to about 48.09, so the centre is within 0.2
        // of 48.0.
        assertEquals(48.0, map.getCameraPosition().target.getLatitude(), 0.2);
    }

    @Test
    public void sharedDeviceIsShownAndRemoved() throws Exception {
        // A shared rider's ride is stored in the shared repository before the screen opens, so it
        // is listed as a device.
        app.sharing.SharedRecordingRepository shared = shareAnnasRide();
        AnalysisActivity a = openWithRecording();
        android.widget.Spinner spinner = selectShared(a);
        // A long press on the spinner asks to remove the shared device; confirming empties the
        // shared repository.
        assertTrue(spinner.performLongClick());
        settle(300);
        positive();
        settle(1000);
        assertTrue(shared.listDevices().isEmpty());
    }

    @Test
    public void deviceSyncedFromTheServerIsListedWithoutOwnRecordings() throws Exception {
        // The test helper starts a sharing setup and a second group member writes a status file
        // and a one-row day CSV.
        org.cydarel.paiesque.chat.SharingSetup setup = org.cydarel.paiesque.chat.SharingSetup.start();
        try {
            enableSharing(RuntimeEnvironment.getApplication());
            setup.join("runners");
            long start = System.currentTimeMillis() - 7_200_000L;
            setup.bobWrites("runners", "status_b0b1.enc", "{\"share_kind\":\"track\",\"recording_active\":false,\"user_name\":\"Bob\","
                    + "\"device_display_name\":\"Wahoo TICKR\",\"timestamp\":" + start + ",\"latitude\":47.3,\"longitude\":8.5}");
            setup.bobWrites("runners", media.store.FileNames.formatDay(start) + "_b0b1.enc", "timestamp,heart_rate,latitude,longitude\n" + start + ",110,47.3,8.5\n");
            // No recordings of one's own: the rows record() leaves are cleared.
            record(start);
            SQLiteDatabase db = ((org.cydarel.paiesque.PaiesqueApplication) setup.context).dataManager.getRecordingRepository().getDatabase();
            db.delete("recording_samples", null, null);
            db.delete("devices", null, null);
            bindRecordingService();
            AnalysisActivity a = Robolectric.buildActivity(AnalysisActivity.class).setup().get();
            settle(3000);
            List<String> listed = new ArrayList<>();
            for (int i = 0; i < a.deviceSpinner.getCount(); i++) {
                listed.add(((app.device.DeviceInfo2) a.deviceSpinner.getItemAtPosition(i)).getDisplayName());
            }
            // The spinner label joins the sharer's name and device name.
            assertTrue(listed.toString(), listed.contains("Bob \u00b7 Wahoo TICKR"));
        } finally {
            setup.stop();
        }
    }

    /** Chooses the shared device in the spinner and waits for its session. */
    static android.widget.Spinner selectShared(AnalysisActivity a) throws InterruptedException {
        // Shared devices have negative ids; the loop keeps the last one found, and at least one
        // must exist.
        android.widget.Spinner spinner = a.deviceSpinner;
        int index = -1;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((app.device.DeviceInfo2) spinner.getItemAtPosition(i)).deviceId < 0) index = i;
        }
        assertTrue(index >= 0);
        // The 3 s settle lets the shared session load after the selection.
        spinner.setSelection(index);
        settle(3000);
        return spinner;
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h800dp")
    public void recentreShowsOnceTheSharedDeviceIsDraggedOffTheMap() throws Exception {
        shareAnnasRide();
        AnalysisActivity a = openWithRecording();
        selectShared(a);
        // Lets the refit that follows the camera's move to the device run out.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        View recentre = a.findViewById(R.id.btn_recentre);
        // Right after selection the device is on screen, so recentre stays hidden.
        assertEquals(View.GONE, recentre.getVisibility());
        View mapView = a.findViewById(R.id.map_view);
        long t = android.os.SystemClock.uptimeMillis();
        float x = mapView.getWidth() / 2f;
        // A one-finger drag from y 10 down to y 610 in 30 moves of 20 px, 10 ms apart, ends 400 ms
        // later.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 30; i++) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 10 + 20 * i, 0));
        }
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, 610, 0));
        settle(1000);
        // With the device dragged off screen, recentre appears; clicking it centres on the device
        // and hides the button again.
        assertEquals(View.VISIBLE, recentre.getVisibility());
        recentre.performClick();
        settle(1000);
        assertEquals(View.GONE, recentre.getVisibility());
        org.maplibre.android.maps.MapLibreMap map = (org.maplibre.android.maps.MapLibreMap) ((app.analysis.MapHelper) a.mapController.delegate).locationHelper.map;
        assertEquals(47.3, map.getCameraPosition().target.getLatitude(), 1e-4);
    }

    @Test
    public void mapTapOnSharedMarkerSelectsThatDevice() throws Exception {
        shareAnnasRide();
        AnalysisActivity a = openWithRecording();
        org.maplibre.android.maps.MapLibreMap map = (org.maplibre.android.maps.MapLibreMap) ((app.analysis.MapHelper) a.mapController.delegate).locationHelper.map;
        // Zooming to 14 on the marker makes it large enough to hit with a tap.
        map.moveCamera(org.maplibre.android.camera.CameraUpdateFactory.newLatLngZoom(new org.maplibre.android.geometry.LatLng(47.3, 8.5), 14));
        settle(1000);
        android.graphics.PointF at = map.getProjection().toScreenLocation(new org.maplibre.android.geometry.LatLng(47.3, 8.5));
        // Before the tap the own recorded device is selected.
        assertTrue(((app.device.DeviceInfo2) a.deviceSpinner.getSelectedItem()).deviceId > 0);
        View mapView = a.findViewById(R.id.map_view);
        org.cydarel.paiesque.Touch.tap(mapView, at.x, at.y);
        // Moves the looper clock on so that work posted with a delay after the tap runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        settle(3000);
        app.device.DeviceInfo2 selected = (app.device.DeviceInfo2) a.deviceSpinner.getSelectedItem();
        // The tap selects the shared device, which has id -1.
        assertEquals(-1L, selected.deviceId);
        assertEquals("Anna · Wahoo TICKR", selected.getDisplayName());
    }

    /** Anna's shared ride two hours ago at 47.3, 8.5, as the sharing sync stores it. */
    static app.sharing.SharedRecordingRepository shareAnnasRide() {
        // 30 rows at 10 s steps at a fixed position, with heart rates 110 to 139, starting two
        // hours ago.
        Application context = RuntimeEnvironment.getApplication();
        enableSharing(context);
        StringBuilder csv = new StringBuilder("timestamp,heart_rate,latitude,longitude\n");
        long start = System.currentTimeMillis() - 7_200_000L;
        for (int i = 0; i < 30; i++) {
            csv.append(start + i * 10_000L).append(',').append(110 + i).append(",47.3,8.5\n");
        }
        // The day key uses yyyy-MM-dd in the US locale, so its digits do not depend on the device
        // locale.
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date(start));
        app.sharing.SharedRecordingRepository shared = app.sharing.SharedRecordingRepository.getInstance(context);
        media.store.TrackStatus status = new media.store.TrackStatus();
        status.kind = "track";
        status.trackId = "Anna";
        status.latitude = 47.3;
        status.longitude = 8.5;
        status.startTime = start;
        // The status gives the rider's position and start, and the CSV gives the samples for that
        // day; both are keyed by the same id.
        shared.upsertDeviceStatus("uuid-anna", "h1", "Wahoo TICKR", status, start);
        shared.importCsv("uuid-anna", "Anna", csv.toString(), "Wahoo TICKR", day);
        return shared;
    }
}
