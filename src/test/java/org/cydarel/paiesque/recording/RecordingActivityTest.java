package org.cydarel.paiesque.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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

import healthconnect.HealthConnectStandIn;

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
    static final String STRAP = "C0:FF:EE:00:00:01";
    static final String NAME = "Polar H10 8C2D1A";

    RecordingHost host;
    RecordingActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class, HealthConnectStandIn.install());
        org.robolectric.shadows.ShadowLog.stream = System.out;
        host = RecordingHost.install();
        host.addStrap(STRAP, NAME);
    }

    @After
    public void tearDown() {
        RecordingHost.freshProcess();
    }

    SettingsStore settings() {
        return (SettingsStore) ((PaiesqueApplication) host.application).dataManager.settings;
    }

    void open() {
        activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        assertTrue(host.await(() -> activity.bound));
        host.settle(1000);
    }

    /** The strap as a device chosen earlier: stored and selected, as the device dialog leaves it. */
    long selectStrapBeforehand() {
        long id = ((PaiesqueApplication) host.application).dataManager.getRepository().upsertDevice(NAME, STRAP, null, null, null, null, null);
        settings().putGeneralString("selected_device_ids", "[" + id + "]");
        return id;
    }

    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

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
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pickHeartRateSensorByScan() throws Exception {
        open();
        activity.findViewById(R.id.btn_select_devices).performClick();
        assertTrue(host.await(() -> dialog() != null));
        host.advertise(STRAP, -55);
        assertTrue(host.await(() -> find(dialog().getWindow().getDecorView(), NAME + " (-55 dBm)") != null));
        find(dialog().getWindow().getDecorView(), NAME + " (-55 dBm)").performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(host.await(() -> host.connected(STRAP)));
        assertEquals("1 device selected", text(R.id.btn_select_devices));
        assertTrue(host.await(() -> {
            host.heartRate(STRAP, 131, 800, 820);
            return shows("131 bpm");
        }));
        long id = -1;
        for (DeviceInfo2 device : activity.repository.getAllDevices()) {
            if (STRAP.equals(device.bleAddress)) {
                id = device.deviceId;
            }
        }
        long stored = id;
        assertTrue(host.await(() -> ("[" + stored + "]").equals(settings().getStringOrDefault("selected_device_ids", ""))));
    }

    @Test
    public void startPauseResumeSaveAndDiscardWithTheNotificationActions() throws Exception {
        selectStrapBeforehand();
        open();
        assertTrue(host.await(() -> host.connected(STRAP)));
        host.location(48.85, 2.35, 40, 5f);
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
        assertTrue(text(R.id.elapsed).compareTo("00:00:01") >= 0);

        // The notification's Pause, then Resume.
        NotificationManager nm = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(2001);
        assertEquals("HR: 140 bpm  |  " + service.formatElapsed(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        assertTrue(host.await(() -> "RESUME".equals(text(R.id.btn_start_pause_resume))));
        assertTrue(service.paused);
        String pausedAt = service.formatElapsed();
        host.settle(1500);
        assertEquals(pausedAt, service.formatElapsed());
        shadowOf(nm).getNotification(2001).actions[0].actionIntent.send();
        assertTrue(host.await(() -> "PAUSE".equals(text(R.id.btn_start_pause_resume))));
        assertFalse(service.paused);

        // Save asks first.
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Save recording?", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.await(() -> !service.sessionActive && !activity.recording && !service.starting.get()));
        assertEquals("START RECORDING", text(R.id.btn_start_pause_resume));
        assertFalse(RecordingService.recordingActive);

        // A second recording, discarded with a long press.
        activity.findViewById(R.id.btn_start_pause_resume).performClick();
        assertTrue(host.await(() -> service.sessionActive));
        host.settle(1000);
        activity.findViewById(R.id.btn_discard).performLongClick();
        assertNotNull(find(dialog().getWindow().getDecorView(), "Discard recording?"));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.await(() -> !service.sessionActive && "START RECORDING".equals(text(R.id.btn_start_pause_resume))));
        assertFalse(RecordingService.recordingActive);
    }
}
