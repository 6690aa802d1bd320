/*
 * Drives the recording screen under Robolectric the way a user would, then checks what it leads
 * to: screen text, RecordingService fields, settings, database rows, exported files, Health
 * Connect records and the sharing server. RecordingHost supplies strap advertisements, heart rate,
 * location and pressure, and host.await / host.settle advance time until a condition holds. setUp
 * registers a Health Connect binder and one strap before every test. tearDown takes any built
 * activity down to destroy and then calls RecordingHost.freshProcess. The dialog helpers only see
 * ShadowDialog's latest dialog, so each step opens the dialog it then reads or clicks.
 */
package org.cydarel.paiesque.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.health.connect.HealthConnectManager;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.health.connect.datatypes.Record;
import android.os.Environment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.health.connect.aidl.IHealthConnectService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.SettingsStore;
import app.device.DeviceInfo2;
import app.health.ChatTarget;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.healthconnect.RepositoryHolder;

import healthconnect.HealthConnectStandIn;
import server.SharingServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

/** The recording screen's jobs, run as a user runs them, with the strap, GPS and barometer played by RecordingHost. */
@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {
    /**
     * Address the host's strap answers to; tests pass it to advertise, heartRate, measurement and
     * connected. The device list labels a scanned row as NAME plus the signal strength, e.g.
     * advertise(STRAP, -55) yields the row NAME + " (-55 dBm)".
     */
    static final String STRAP = "C0:FF:EE:00:00:01";
    static final String NAME = "Polar H10 8C2D1A";

    /**
     * Replaced in every setUp; it owns the simulated sensors and the application instance that
     * settings() and the notification checks use.
     */
    RecordingHost host;
    RecordingActivity activity;
    /**
     * Null until a test builds the activity; tearDown checks it before driving the lifecycle down.
     */
    org.robolectric.android.controller.ActivityController<RecordingActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Registers the binder returned by HealthConnectStandIn.install() under
        // HEALTHCONNECT_SERVICE. This runs before the host and any activity exist, so Health
        // Connect lookups through the service manager resolve from the start.
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class, HealthConnectStandIn.install());
        host = RecordingHost.install();
        // The strap is added before any activity opens, so stored-device tests can connect to it
        // during open().
        host.addStrap(STRAP, NAME);
    }

    @After
    public void tearDown() {
        // The user leaves the screen; the service stops once nothing is bound or recording.
        if (controller != null) {
            // Destroying the activity makes it unbind from the service. settle(200) then lets the
            // service's own shutdown run before the next step.
            controller.pause().stop().destroy();
            host.settle(200);
        }
        // Runs even when no activity was built, so every test ends with this call.
        RecordingHost.freshProcess();
    }

    SettingsStore settings() {
        // Reads the same settings object the screen and service use, so values written here before
        // open() are in place when the activity starts.
        return (SettingsStore) ((PaiesqueApplication) host.application).dataManager.settings;
    }

    void open() {
        // setup() takes the activity through create, start and resume in one call.
        controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        activity = controller.get();
        // The test fails unless the activity reports bound within await's limit. settle(1000) then
        // gives start-up work such as connecting a stored strap time to run before the test acts.
        assertTrue(host.await(() -> activity.bound));
        host.settle(1000);
    }

    /** The strap as a device chosen earlier: stored and selected, as the device dialog leaves it. */
    long selectStrapBeforehand() {
        // Stores the strap with only a name and an address. The returned id is written as a
        // one-element bracketed list, e.g. id 7 gives "[7]", the same form
        // pickHeartRateSensorByScan expects after a scan. Tests call this before open() and then
        // wait for host.connected(STRAP).
        long id = ((PaiesqueApplication) host.application).dataManager.getRepository().upsertDevice(NAME, STRAP, null, null, null, null, null);
        settings().putGeneralString("selected_device_ids", "[" + id + "]");
        return id;
    }

    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null for a dismissed dialog as well as for none at all. That lets await(() ->
        // dialog() != null) wait for a new dialog, while tests that wait for !isShowing() keep
        // their own reference to the Dialog.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the label exactly;
     * contentEquals compares characters, not String identity. Buttons and radio buttons match
     * because they extend TextView. It returns null when nothing matches, and callers that
     * dereference the result outside await then fail with a NullPointerException.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    boolean shows(String text) {
        // Searches only the activity's own window. Dialogs and bottom sheets have separate
        // windows, so their text is looked up through their own decor views.
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    String text(int id) {
        return text(activity, id);
    }

    static String text(android.app.Activity screen, int id) {
        // The id must name a TextView or a subclass such as Button on that screen; otherwise the
        // cast or the null lookup throws.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void pickHeartRateSensorByScan() throws Exception {
        // No device is stored here, so the strap can only be chosen through the scan dialog.
        open();
        activity.findViewById(R.id.btn_select_devices).performClick();
        assertTrue(host.await(() -> dialog() != null));
        // Advertised only after the dialog is showing, so the row has to appear while the list is
        // open.
        host.advertise(STRAP, -55);
        assertTrue(host.await(() -> find(dialog().getWindow().getDecorView(), NAME + " (-55 dBm)") != null));
        find(dialog().getWindow().getDecorView(), NAME + " (-55 dBm)").performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming the choice is what starts the connection; the button label then counts the
        // selection.
        assertTrue(host.await(() -> host.connected(STRAP)));
        assertEquals("1 device selected", text(R.id.btn_select_devices));
        // Each retry of the lambda sends a fresh reading, so a reading that arrives before the
        // screen is listening does not make the wait fail.
        assertTrue(host.await(() -> {
            host.heartRate(STRAP, 131, 800, 820);
            return shows("131 bpm");
        }));
        // Finds the id that the scan stored for STRAP. id stays -1 when no row matches, and the
        // settings check then fails.
        long id = -1;
        for (DeviceInfo2 device : activity.repository.getAllDevices()) {
            if (STRAP.equals(device.bleAddress)) {
                id = device.deviceId;
            }
        }
        // Copied into a final local because id is reassigned in the loop, and a lambda can capture
        // only effectively final variables.
        long stored = id;
        // Waits rather than asserting once, until the stored selection is the bracketed id written
        // when the dialog was confirmed.
        assertTrue(host.await(() -> ("[" + stored + "]").equals(settings().getStringOrDefault("selected_device_ids", ""))));
    }

    @Test
    public void pickTheStrapFromAnEarlierScanAfterAGpsOnlyRecording() {
        open();
        // The live service instance; tests read its fields such as sessionActive, paused and
        // starting directly.
        RecordingService service = host.service(RecordingService.class);
        activity.findViewById(R.id.btn_start_pause_resume).performClick();
        assertTrue(host.await(() -> service.sessionActive));
        // The arguments are latitude, longitude, altitude and accuracy: other tests expect the
        // altitude to appear as "40 m" and an accuracy of 25f to appear as ±25m.
        host.location(48.85, 2.35, 40, 5f);
        host.settle(1000);
        activity.findViewById(R.id.btn_save).performClick();
        positive();
        // Save is complete only once starting is cleared and no session is active; the scan that
        // follows runs against an idle service.
        assertTrue(host.await(() -> !service.starting.get() && !service.sessionActive));

        // The strap is found while the list is open; the list is closed and opened again.
        activity.findViewById(R.id.btn_select_devices).performClick();
        assertTrue(host.await(() -> dialog() != null));
        host.advertise(STRAP, -55);
        assertTrue(host.await(() -> find(dialog().getWindow().getDecorView(), NAME + " (-55 dBm)") != null));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        activity.findViewById(R.id.btn_select_devices).performClick();
        assertTrue(host.await(() -> dialog() != null));
        find(dialog().getWindow().getDecorView(), NAME + " (-55 dBm)").performClick();
        positive();

        assertTrue(host.await(() -> host.connected(STRAP)));
        // A second session, now with the strap, must show live heart rate after a GPS-only one.
        activity.findViewById(R.id.btn_start_pause_resume).performClick();
        assertTrue(host.await(() -> service.sessionActive));
        assertTrue(host.await(() -> {
            host.heartRate(STRAP, 131, 800, 820);
            return shows("131 bpm");
        }));
    }

    @Test
    public void startPauseResumeSaveAndDiscardWithTheNotificationActions() throws Exception {
        // The strap is stored and selected before open(), so the activity connects to it without
        // the scan dialog.
        selectStrapBeforehand();
        open();
        assertTrue(host.await(() -> host.connected(STRAP)));
        host.location(48.85, 2.35, 40, 5f);
        // Two arguments send a rate only. Extra arguments are RR intervals in ms, which the
        // database test turns into RMSSD.
        host.heartRate(STRAP, 140);
        RecordingService service = host.service(RecordingService.class);

        activity.findViewById(R.id.btn_start_pause_resume).performClick();
        assertTrue(host.await(() -> service.sessionActive));
        assertEquals("PAUSE", text(R.id.btn_start_pause_resume));
        assertTrue(host.await(() -> {
            host.heartRate(STRAP, 140);
            return shows("140 bpm");
        }));
        host.settle(1000);
        // A string comparison works because elapsed time is zero-padded HH:MM:SS. After the 1000
        // ms settle it must read at least "00:00:01".
        assertTrue(text(R.id.elapsed).compareTo("00:00:01") >= 0);

        // The notification's Pause, then Resume.
        NotificationManager nm = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // 2001 is the id under which the service's recording notification is looked up. actions[0]
        // is the toggle that is sent twice below.
        Notification notification = shadowOf(nm).getNotification(2001);
        // The "00:00:0" prefix holds for any elapsed time under ten seconds, which keeps the check
        // independent of exact timing.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("HR: 140 bpm  |  00:00:0"));
        assertEquals("Pause", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        assertTrue(host.await(() -> "RESUME".equals(text(R.id.btn_start_pause_resume))));
        assertTrue(service.paused);
        // Elapsed time is frozen while paused: after 1500 ms the formatted value is unchanged.
        String pausedAt = service.formatElapsed();
        host.settle(1500);
        assertEquals(pausedAt, service.formatElapsed());
        // The notification is fetched again instead of reusing the earlier object. Sending its
        // first action now resumes the session.
        shadowOf(nm).getNotification(2001).actions[0].actionIntent.send();
        assertTrue(host.await(() -> "PAUSE".equals(text(R.id.btn_start_pause_resume))));
        assertFalse(service.paused);

        // Save asks first.
        activity.findViewById(R.id.btn_save).performClick();
        // Reads the title through appcompat's alertTitle id, the TextView AlertDialog uses for its
        // title.
        assertEquals("Save recording?", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.await(() -> !service.sessionActive && !activity.recording && !service.starting.get()));
        assertEquals("START RECORDING", text(R.id.btn_start_pause_resume));
        // The static flag is cleared once the save completes, not only the instance's session
        // state.
        assertFalse(RecordingService.recordingActive);

        // A second recording, discarded with a long press.
        activity.findViewById(R.id.btn_start_pause_resume).performClick();
        assertTrue(host.await(() -> service.sessionActive));
        host.settle(1000);
        // Discard is reached through a long press, and it confirms before anything is thrown away.
        activity.findViewById(R.id.btn_discard).performLongClick();
        assertNotNull(find(dialog().getWindow().getDecorView(), "Discard recording?"));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.await(() -> !service.sessionActive && "START RECORDING".equals(text(R.id.btn_start_pause_resume))));
        assertFalse(RecordingService.recordingActive);
    }

    @Test
    public void analysisShowsLiveModeWhileRecording() throws Exception {
        // The strap is connected and recording is running before the analysis screen is built.
        selectStrapBeforehand();
        open();
        assertTrue(host.await(() -> host.connected(STRAP)));
        host.location(48.85, 2.35, 40, 5f);
        host.heartRate(STRAP, 150, 400);
        RecordingService service = host.service(RecordingService.class);
        activity.findViewById(R.id.btn_start_pause_resume).performClick();
        assertTrue(host.await(() -> service.sessionActive));

        // The analysis activity is built while RecordingActivity is still alive; both run on the
        // same Robolectric main looper.
        org.robolectric.android.controller.ActivityController<org.cydarel.paiesque.analysis.AnalysisActivity> analysis =
                Robolectric.buildActivity(org.cydarel.paiesque.analysis.AnalysisActivity.class).setup();
        org.cydarel.paiesque.analysis.AnalysisActivity a = analysis.get();
        // Each retry pushes a reading, a slightly moved position and 300 ms of time, until the
        // analysis screen reports liveMode and shows 150 bpm.
        assertTrue(host.await(() -> {
            host.heartRate(STRAP, 150, 400);
            host.location(48.851, 2.351, 41, 5f);
            host.settle(300);
            return a.liveMode && "150 bpm".equals(((TextView) a.findViewById(R.id.live_hr)).getText().toString());
        }));
        // The tab reads "Live" during a recording and "Last" once it is saved.
        assertEquals("Live", text(a, R.id.tab_live));
        a.findViewById(R.id.tab_live).performClick();
        host.settle(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.live_status_view).getVisibility());
        // The actual text is passed as the assertion message, so a failure shows what the label
        // held.
        assertTrue(text(a, R.id.live_last_update), text(a, R.id.live_last_update).startsWith("Last update: "));

        // Saved: the screen leaves live mode when it comes back.
        activity.findViewById(R.id.btn_save).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.await(() -> !service.sessionActive));
        // The analysis screen is taken through pause and resume; the test expects liveMode to be
        // off only after it comes back.
        analysis.pause().resume();
        assertTrue(host.await(() -> !a.liveMode));
        assertEquals("Last", text(a, R.id.tab_live));

        // A second recording: the screen goes live again when it comes back.
        activity.findViewById(R.id.btn_start_pause_resume).performClick();
        assertTrue(host.await(() -> service.sessionActive));
        // After a new session starts, the same pause and resume must switch the screen back into
        // live mode.
        analysis.pause().resume();
        assertTrue(host.await(() -> {
            host.heartRate(STRAP, 140, 430);
            host.settle(300);
            return a.liveMode && "140 bpm".equals(((TextView) a.findViewById(R.id.live_hr)).getText().toString());
        }));
        // Torn down here because tearDown only handles the RecordingActivity controller.
        analysis.pause().stop().destroy();
    }

    @Test
    public void savedRecordingGoesToTheDatabaseFilesHealthConnectAndTheSharingServer() throws Exception {
        // The server keeps its data in a fresh temporary folder, which the test searches at the
        // end.
        File serverData = java.nio.file.Files.createTempDirectory("server").toFile();
        SharingServer server = SharingServer.start(0, serverData, null);
        try {
            Context context = host.application;
            // The server list, sharing switch, identity phrase, user name and chat membership are
            // all written before open(), so the recording starts with sharing configured.
            PrefsProvider.saveServers(context, new ArrayList<>(List.of(new ServerConfig(server.baseUrl(), null, true))));
            settings().setSharingEnabled(true);
            settings().putGeneralString("sharing_identity_phrase", "correct horse battery staple");
            settings().putGeneralString("sharing_user_name", "Ann");
            PrefsProvider.joinChat(context, "Team", ChatTarget.FULL, PrefsProvider.loadServers(context));
            // A one-second sample interval, so the four one-second rounds below produce at least
            // the two rows the query requires.
            settings().putGeneralInt(1, "recording_sample_interval_seconds");
            long id = selectStrapBeforehand();
            open();
            assertTrue(host.await(() -> host.connected(STRAP)));
            RecordingService service = host.service(RecordingService.class);
            // Taken before the session starts; read() searches Health Connect from one minute
            // before to one hour after this instant.
            long t0 = System.currentTimeMillis();

            activity.findViewById(R.id.btn_start_pause_resume).performClick();
            assertTrue(host.await(() -> service.sessionActive));
            // Each round sends heart rate 120 + i with RR intervals 800 and 830, moves latitude by
            // 0.0001, and holds pressure at 1000.
            for (int i = 0; i < 4; i++) {
                host.heartRate(STRAP, 120 + i, 800, 830);
                host.location(48.85 + i * 0.0001, 2.35, 40, 5f);
                host.pressure(1000f);
                host.settle(1000);
            }
            activity.findViewById(R.id.btn_save).performClick();
            ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(host.await(() -> !service.starting.get() && !service.sessionActive));

            // Samples in recordings.db, with heart rate, RR-based RMSSD and position.
            try (Cursor c = activity.repository.getDatabase().rawQuery(
                    "SELECT heart_rate, rmssd, latitude, longitude FROM recording_samples WHERE device_id = ? ORDER BY timestamp", new String[]{String.valueOf(id)})) {
                // The last row by timestamp must carry a rate from the rounds. Its RMSSD is 30
                // because RR 800 then 830 differ by 30 ms, and √(30²/1) = 30. Longitude stays 2.35
                // because only latitude moved.
                assertTrue(c.getCount() >= 2);
                c.moveToLast();
                assertTrue(c.getInt(0) >= 120);
                assertEquals(30, c.getInt(1));
                assertEquals(2.35, c.getDouble(3), 1e-9);
            }
            // GPX and CSV in Documents, named after the device and the session start.
            File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            // Exactly two entries are expected in Documents: the GPX and the CSV of this session.
            assertTrue(host.await(() -> docs.list() != null && docs.list().length == 2));
            // NAME with spaces replaced by underscores, followed by the service's start time
            // formatted as yyyyMMdd_HHmmss in the US locale.
            String base = "Paiesque_Recording_Polar_H10_8C2D1A_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(service.startTime));
            List<String> csv = java.nio.file.Files.readAllLines(new File(docs, base + ".csv").toPath());
            assertEquals("timestamp,heart_rate,latitude,longitude,altitude_m,altitude_source,speed_kmh,distance_km,rmssd_1min_ms,rr_interval_ms,user_uuid,device_display_name,device_manufacturer,device_model", csv.get(0));
            // The track must contain a point whose latitude starts with 48.85.
            assertTrue(new String(java.nio.file.Files.readAllBytes(new File(docs, base + ".gpx").toPath())).contains("<trkpt lat=\"48.85"));
            // Heart rate in Health Connect.
            HealthConnectManager client = RepositoryHolder.client(context);
            // Waits until a heart-rate record is readable. The first RMSSD record must then hold
            // exactly the 30 ms computed above.
            assertTrue(host.await(() -> !read(client, HeartRateRecord.class, t0).isEmpty()));
            assertEquals(30.0, read(client, HeartRateVariabilityRmssdRecord.class, t0).get(0).getHeartRateVariabilityMillis(), 0.0);
            // The live status went to the group on the sharing server.
            File files = new File(serverData, "files");
            // Any file whose name starts with "status_" anywhere under files/ counts as the status
            // the server received.
            assertTrue(host.await(() -> holds(files, "status_")));
        } finally {
            // Stops the server even when an assertion above has failed.
            server.stop();
        }
    }

    static <T extends Record> List<T> read(HealthConnectManager client, Class<T> type, long since) {
        try {
            // The window runs from since minus 60 000 ms to since plus 3 600 000 ms, one minute
            // before to one hour after. Checked exceptions are rethrown unchecked, so read can be
            // called inside await lambdas.
            return RepositoryHolder.read(client, RepositoryHolder.request(type, Instant.ofEpochMilli(since - 60000), Instant.ofEpochMilli(since + 3600000), null)).getRecords();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the folder or one below holds a file whose name starts with the prefix. */
    static boolean holds(File dir, String prefix) {
        // listFiles returns null for a missing folder; that is treated as empty, so await keeps
        // polling until the folder appears.
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            // Directories are searched recursively and never match by their own name; only file
            // names are compared with the prefix.
            if (f.isDirectory() ? holds(f, prefix) : f.getName().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void deleteADeviceWithItsSamples() {
        long id = selectStrapBeforehand();
        android.content.ContentValues sample = new android.content.ContentValues();
        // A sample row tied to the stored strap, inserted directly after open(), so deleting the
        // device must remove it as well.
        sample.put("user_id", 1);
        sample.put("device_id", id);
        sample.put("timestamp", 1000L);
        sample.put("heart_rate", 100);
        open();
        activity.repository.getDatabase().insert("recording_samples", null, sample);
        activity.findViewById(R.id.btn_select_devices).performClick();
        assertTrue(host.await(() -> dialog() != null && find(dialog().getWindow().getDecorView(), NAME) != null));
        // A long press on the device row opens the delete confirmation, not the selection.
        find(dialog().getWindow().getDecorView(), NAME).performLongClick();
        assertTrue(host.await(() -> find(dialog().getWindow().getDecorView(), "Delete device") != null));
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The device list must be empty and the table must hold no samples at all, because this
        // inserted row was its only one.
        assertTrue(host.await(() -> activity.repository.getAllDevices().isEmpty()));
        try (Cursor c = activity.repository.getDatabase().rawQuery("SELECT COUNT(*) FROM recording_samples", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        // With no device left, the button falls back to its prompt text.
        assertTrue(host.await(() -> "Select heart rate device(s)".equals(text(R.id.btn_select_devices))));
    }

    @Test
    public void deviceInfoSheet() {
        selectStrapBeforehand();
        open();
        // Each selected device's card is tagged with its advertised name; the test waits until
        // both the card and the connection exist.
        assertTrue(host.await(() -> host.connected(STRAP) && activity.findViewById(R.id.selected_devices_container).findViewWithTag(NAME) != null));
        View card = activity.findViewById(R.id.selected_devices_container).findViewWithTag(NAME);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // The info button is found by its content description rather than by visible text.
        card.findViewsWithText(found, "Device info", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        host.settle(300);
        // The sheet is looked up by the fragment tag it is shown under; settle(300) gives the
        // fragment transaction time to run.
        androidx.fragment.app.Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("BleDeviceInfoSheet");
        assertNotNull(sheet);
        View root = ((androidx.fragment.app.DialogFragment) sheet).getDialog().getWindow().getDecorView();
        assertTrue(host.await(() -> find(root, STRAP) != null && find(root, "Connected (2A37)") != null));
        // The battery line carries an age in seconds that depends on timing, so any value from 0
        // to 29 s is accepted.
        assertTrue(host.await(() -> java.util.stream.IntStream.range(0, 30).anyMatch(sec -> find(root, "87% · " + sec + " s ago") != null)));
        assertNotNull(find(root, "Heart Rate Service (0x180D)"));
    }

    @Test
    public void recalibrateAltitude() {
        open();
        host.location(48.85, 2.35, 40, 5f);
        host.pressure(1000f);
        RecordingService service = host.service(RecordingService.class);
        // Recalibration needs both a position from the GPS tracker and a barometer reading.
        assertTrue(host.await(() -> service.gpsTracker.lastLocation != null && service.hasPressureReading));
        // With no recording running, the long press starts recalibration at once; during a
        // recording a confirmation comes first.
        activity.findViewById(R.id.altitude).performLongClick();
        Dialog progress = dialog();
        assertNotNull(find(progress.getWindow().getDecorView(), "Recalibrating altitude"));
        // Worked out before the dialog closes. If estimateAltitude() returned 35, the expected
        // offset would be 40 − 35 = 5.
        double expected = 40 - service.estimateAltitude();
        assertTrue(host.await(() -> !progress.isShowing()));
        // The same offset lands in the calibrator's baseline and in the service's baselinePressure
        // field.
        assertEquals(expected, activity.calibrator.baseline, 1e-6);
        assertEquals(expected, service.baselinePressure, 1e-6);

        activity.findViewById(R.id.btn_start_pause_resume).performClick();
        assertTrue(host.await(() -> service.sessionActive));
        // A session started after recalibrating takes that offset, so the displayed altitude
        // matches the GPS altitude of 40.
        assertEquals(expected, service.state.altitudeOffset, 1e-6);
        assertTrue(host.await(() -> "40 m".equals(text(R.id.altitude))));
    }

    /** Picks a row of the shown single-choice list. */
    void choose(String label) {
        // Rows are matched by String.valueOf of the adapter item. The row view comes from
        // getChildAt(i), which relies on the row being laid out. An AssertionError names the label
        // when no row matches.
        android.widget.ListView list = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The spinners of the shown dialog, top to bottom. */
    java.util.List<android.widget.Spinner> spinners(View view, java.util.List<android.widget.Spinner> into) {
        // A Spinner is added without looking inside it. The list passed in is filled and returned,
        // so a fresh list is needed for each call.
        if (view instanceof android.widget.Spinner) {
            into.add((android.widget.Spinner) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                spinners(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    void positive() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 100 ms settle gives the dialog's handler time to store its values before the test
        // reads them.
        host.settle(100);
    }

    @Test
    public void settingsDialogs() {
        open();
        activity.findViewById(R.id.btn_sample_interval).performClick();
        assertTrue(host.await(() -> dialog() != null));
        choose("10 seconds");
        // Picking "10 seconds" stores 10 and relabels the button "Every 10s".
        assertTrue(host.await(() -> settings().getRecordingSampleInterval() == 10 && "Every 10s".equals(text(R.id.btn_sample_interval))));

        // The accuracy dialog opens from a long press on the GPS status line.
        activity.findViewById(R.id.gps_status).performLongClick();
        assertTrue(host.await(() -> dialog() != null && find(dialog().getWindow().getDecorView(), "Minimum GPS accuracy") != null));
        choose("20 m");
        assertTrue(host.await(() -> settings().getRecordingGpsAccuracyThreshold() == 20));

        activity.findViewById(R.id.speed).performLongClick();
        assertTrue(host.await(() -> dialog() != null && find(dialog().getWindow().getDecorView(), "Speed Settings") != null));
        ((android.widget.RadioButton) find(dialog().getWindow().getDecorView(), "Location\u2011based")).setChecked(true);
        ((android.widget.RadioButton) find(dialog().getWindow().getDecorView(), "Smooth")).setChecked(true);
        positive();
        // Smooth is stored as the string "0.5", and the location source as "location".
        assertTrue(host.await(() -> "0.5".equals(settings().getStringSetting("recording_speed_smoothing_multiplier", ""))));
        assertEquals("location", settings().getStringSetting("recording_speed_source", ""));

        shadowOf(activity).clickMenuItem(R.id.action_ascent_thresholds);
        assertTrue(host.await(() -> dialog() != null && find(dialog().getWindow().getDecorView(), "Ascent dead\u2011band thresholds") != null));
        java.util.List<android.widget.Spinner> ascent = spinners(dialog().getWindow().getDecorView(), new ArrayList<>());
        // Spinner index 4 on the first gives a GPS threshold of 5.0 and index 0 on the second a
        // barometer threshold of 1.0; clicking the checkbox turns conservative ascent on.
        ascent.get(0).setSelection(4);
        ascent.get(1).setSelection(0);
        find(dialog().getWindow().getDecorView(), "Reduce noise (may slightly lower ascent)").performClick();
        positive();
        assertTrue(host.await(() -> settings().getAscentGpsThreshold() == 5.0 && settings().getAscentBaroThreshold() == 1.0 && settings().isConservativeAscent()));

        shadowOf(activity).clickMenuItem(R.id.action_distance_settings);
        // Waits for a dialog with exactly two spinners, so the previous ascent dialog is not
        // mistaken for this one.
        assertTrue(host.await(() -> dialog() != null && spinners(dialog().getWindow().getDecorView(), new ArrayList<>()).size() == 2));
        java.util.List<android.widget.Spinner> distance = spinners(dialog().getWindow().getDecorView(), new ArrayList<>());
        // Index 3 on both spinners gives a 10 m distance step and a 5 s minimum interval.
        distance.get(0).setSelection(3);
        distance.get(1).setSelection(3);
        positive();
        assertTrue(host.await(() -> settings().getDistanceStepMeters() == 10f && settings().getDistanceMinIntervalSec() == 5));

        shadowOf(activity).clickMenuItem(R.id.action_hrv_settings);
        assertTrue(host.await(() -> dialog() != null && find(dialog().getWindow().getDecorView(), "HRV Calculation Settings") != null));
        java.util.List<android.widget.Spinner> hrv = spinners(dialog().getWindow().getDecorView(), new ArrayList<>());
        // Index 2 on the first spinner gives an HRV window of 120 seconds.
        hrv.get(0).setSelection(2);
        positive();
        assertTrue(host.await(() -> settings().getIntSetting(0, "hrv_window_seconds") == 120));

        shadowOf(activity).clickMenuItem(R.id.action_battery_saver_gps);
        // Asserted at once, with no wait: the menu click stores true, while the default read here
        // is false.
        assertTrue(settings().getBooleanSetting("battery_saver_gps", false));

        shadowOf(activity).clickMenuItem(R.id.action_select_export_folder);
        // The menu item starts a document-tree picker for a result; Robolectric records the intent
        // instead of opening it.
        android.content.Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        android.net.Uri tree = android.net.Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments%2FRuns");
        // Returns a tree URI as the picker's result; the screen stores its string form as
        // export_folder_uri.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(tree));
        assertTrue(host.await(() -> tree.toString().equals(settings().getStringSetting("export_folder_uri", ""))));
    }

    /** Speed smoothing "Off" is stored as 0: the dialog shows Off again and the next recording runs unsmoothed. */
    @Test
    public void speedSmoothingOffStaysOff() {
        open();
        activity.findViewById(R.id.speed).performLongClick();
        assertTrue(host.await(() -> dialog() != null && find(dialog().getWindow().getDecorView(), "Speed Settings") != null));
        ((android.widget.RadioButton) find(dialog().getWindow().getDecorView(), "Off")).setChecked(true);
        positive();
        // Off is stored as "0.0", not as an empty or missing value.
        assertTrue(host.await(() -> "0.0".equals(settings().getStringSetting("recording_speed_smoothing_multiplier", ""))));

        activity.findViewById(R.id.speed).performLongClick();
        assertTrue(host.await(() -> dialog() != null && find(dialog().getWindow().getDecorView(), "Speed Settings") != null));
        // Reopening the dialog must check Off again; Cancel then leaves the stored value alone.
        assertTrue(((android.widget.RadioButton) find(dialog().getWindow().getDecorView(), "Off")).isChecked());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        RecordingService service = host.service(RecordingService.class);
        activity.findViewById(R.id.btn_start_pause_resume).performClick();
        assertTrue(host.await(() -> service.sessionActive));
        // The next session's GPS tracker runs with a smoothing factor of exactly 0.
        assertEquals(0f, service.gpsTracker.smoothingFactor, 0f);
    }

    // ---- rules, branches and error paths ----

    String toast() {
        // Text of the most recent toast; the tests compare it right after the action that shows
        // it.
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void heartRateMeasurementFormatsAndSilentStrap() {
        selectStrapBeforehand();
        open();
        assertTrue(host.await(() -> host.connected(STRAP)));
        // 16-bit rate 180, energy expended, RR 800, 830, a 1300 ms gap (more than 20 % off, skipped), 810.
        host.measurement(STRAP, new byte[]{0x19, (byte) 180, 0, 0x10, 0, 0x33, 0x03, 0x52, 0x03, 0x33, 0x05, 0x3D, 0x03});
        // 25 ms fits the RMSSD of the kept intervals 800, 830 and 810: successive differences 30
        // and −20 give √((900 + 400) / 2) ≈ 25.5. The stored last RR is 810, the last interval
        // kept.
        assertTrue(host.await(() -> shows("180 bpm") && shows("  HRV 25 ms")));
        assertEquals(810, activity.bleManager.dataStore.getDevice(STRAP).lastRrIntervalMs);

        // Rate only (8-bit, no RR): the rate follows and the last HRV stays.
        host.measurement(STRAP, new byte[]{0x00, 95});
        assertTrue(host.await(() -> shows("95 bpm") && shows("  HRV 25 ms")));
        // A strap that falls silent for more than 10 s shows no rate.
        host.settle(10500);
        assertTrue(host.await(() -> shows("-- bpm")));
    }

    @Test
    public void recordingWithoutSensorsUsesThePhoneAndIgnoresWeakFixes() throws Exception {
        settings().putGeneralInt(1, "recording_sample_interval_seconds");
        // Sets a 10 m accuracy threshold, so the 25 m reading below is rejected and the 4 m
        // readings are used.
        settings().putIntSetting(10, "recording_gps_accuracy_threshold_meters", "general");
        open();
        RecordingService service = host.service(RecordingService.class);
        activity.findViewById(R.id.btn_start_pause_resume).performClick();
        assertTrue(host.await(() -> service.sessionActive));
        host.location(47.0, 8.0, 400, 25f);
        // The status shows the rejected reading's accuracy (±25m) and says it is being ignored.
        assertTrue(host.await(() -> "\uD83D\uDEAB Weak signal (\u00B125m) \u00B7 ignoring".equals(text(R.id.gps_status))));
        host.settle(1500);
        Notification notification = shadowOf((NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2001);
        // With no strap the notification text begins with "GPS only" where a heart rate would
        // otherwise be.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("GPS only  |  00:00:0"));
        for (int i = 0; i < 3; i++) {
            // Three readings at 4 m accuracy, stepping latitude from 47.0 to 47.0002.
            host.location(47.0 + i * 0.0001, 8.0, 400, 4f);
            host.settle(1000);
        }
        activity.findViewById(R.id.btn_save).performClick();
        positive();
        assertTrue(host.await(() -> !service.starting.get() && !service.sessionActive));

        try (Cursor c = activity.repository.getDatabase().rawQuery(
                "SELECT d.advertising_name, s.heart_rate, s.latitude FROM recording_samples s JOIN devices d ON d.device_id = s.device_id WHERE s.device_id = -999", null)) {
            assertTrue(c.getCount() >= 2);
            while (c.moveToNext()) {
                assertEquals(android.os.Build.MODEL, c.getString(0));
                assertEquals(0, c.getInt(1));
                assertTrue(c.getDouble(2) == 0.0 || c.getDouble(2) >= 47.0 && c.getDouble(2) < 47.001);
            }
        }
        // Only the later accepted readings, 47.0001 and 47.0002, lie above 47.0, so a match shows
        // the 4 m readings were stored.
        try (Cursor c = activity.repository.getDatabase().rawQuery("SELECT COUNT(*) FROM recording_samples WHERE latitude > 47.0", null)) {
            c.moveToFirst();
            assertTrue(c.getInt(0) >= 1);
        }
    }

    @Test
    public void recalibrationNeedsSamplesAndAFreshFixWhileRecording() {
        open();
        RecordingService service = host.service(RecordingService.class);
        // No fix and no barometer reading yet: nothing to average.
        activity.findViewById(R.id.altitude).performLongClick();
        Dialog progress = dialog();
        assertTrue(host.await(() -> !progress.isShowing()));
        assertEquals("Recalibration failed: no GPS/barometer samples", toast());
        assertEquals(null, activity.calibrator.baseline);

        activity.findViewById(R.id.btn_start_pause_resume).performClick();
        assertTrue(host.await(() -> service.sessionActive));
        // During a recording with no GPS position, the long press only shows a toast and opens no
        // dialog.
        activity.findViewById(R.id.altitude).performLongClick();
        assertEquals("Recalibration requires a GPS signal. Please go outside or wait for GPS fix.", toast());

        // Once a position and pressure arrive, recording mode asks "Recalibrate altitude?" before
        // the progress dialog.
        host.location(48.85, 2.35, 120, 5f);
        host.pressure(990f);
        assertTrue(host.await(() -> service.gpsTracker.lastLocation != null && service.hasPressureReading));
        activity.findViewById(R.id.altitude).performLongClick();
        assertNotNull(find(dialog().getWindow().getDecorView(), "Recalibrate altitude?"));
        positive();
        Dialog recalibrating = dialog();
        assertNotNull(find(recalibrating.getWindow().getDecorView(), "Recalibrating altitude"));
        assertTrue(host.await(() -> !recalibrating.isShowing()));
        // The session offset becomes 120 minus the barometric estimate, so the screen shows the
        // GPS altitude of 120 m.
        assertEquals(120 - service.estimateAltitude(), service.state.altitudeOffset, 1e-6);
        assertTrue(host.await(() -> "120 m".equals(text(R.id.altitude))));
    }

    @Test
    public void deniedLocationDisablesStartButNotificationsAreOptional() {
        // Both permissions are denied before the activity is built, so it asks for both at
        // creation.
        shadowOf(host.application).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        activity = controller.get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(java.util.Arrays.asList(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS), java.util.Arrays.asList(asked));
        // Request code 100 and -1 (PERMISSION_DENIED) for both are delivered by hand, since
        // Robolectric shows no permission dialog.
        activity.onRequestPermissionsResult(100, asked, new int[]{-1, -1});
        host.settle(300);
        // Without location the start button stays disabled and a toast explains why.
        assertFalse(activity.findViewById(R.id.btn_start_pause_resume).isEnabled());
        assertEquals("Bluetooth and Location permissions are required.", toast());

        // Location allowed, notifications refused: the screen goes on and binds the service.
        shadowOf(host.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is granted in the shadow first, then 0 (PERMISSION_GRANTED) for location and -1
        // for notifications are delivered; the activity still binds and reports hasPermissions.
        activity.onRequestPermissionsResult(100, asked, new int[]{0, -1});
        assertTrue(host.await(() -> activity.bound));
        assertTrue(activity.hasPermissions);
    }
}
