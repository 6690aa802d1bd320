/*
 * Handles a dialog button press for three dialogs chosen by kind: 0 removes a device from the
 * recording screen, 1 sends a chat message, and any other kind, including 2 from the
 * three-argument constructor, shows a group join QR code in a new dialog. The activity, value and
 * payload are fixed at construction and cast per kind, so a mismatched kind and argument pair
 * fails with a ClassCastException on click. Disk and network work is handed to the shared
 * executors so the click itself returns quickly.
 */
package app.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.lifecycle.Lifecycle;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Collections;
import java.util.List;

import com.google.zxing.BarcodeFormat;
import app.chat.ChatMessage;
import app.dialog.AlertDialogBuilder;
import app.concurrent.AppExecutors;
import app.health.ServerConfig;
import app.listeners2.DispatchTask;
import app.time.DateUtils2;
import app.training2.TrainingUtils;
import androidx.appcompat.app.AppCompatActivity;
import app.dialog.AlertParams;
import org.cydarel.paiesque.chat.ChatActivity;
import org.cydarel.paiesque.recording.RecordingActivity;

/**
 * Dialog button handler for several dialogs, selected by {@code kind}.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * Chooses the branch in onClick; 0 and 1 have their own cases, and every other value shows the
     * QR code.
     */
    public final int kind;
    public final Activity context;
    /**
     * Payload and value are read with a different type per kind: device address and session id for
     * 0, chat message and input field for 1, server config and join string otherwise.
     */
    public final Object payload;
    public final Object value;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                RecordingActivity activity = (RecordingActivity) context;
                String sessionId = (String) value;
                String deviceAddress = (String) payload;
                // Either id may be null, and each half of the cleanup runs only for the id that
                // was given; the button text update and the disk task run in every case.
                if (sessionId != null) {
                    activity.deviceTracker.removeDevice(sessionId);
                    activity.listedDevices.remove(sessionId);
                    activity.deviceCheckBoxes.remove(sessionId);
                    // Only the first child tagged with the session id is removed; the break also
                    // ends the loop before removeViewAt shifts the indexes under it.
                    for (int s = 0; s < activity.selectedDevicesContainer.getChildCount(); s++) {
                        if (sessionId.equals(activity.selectedDevicesContainer.getChildAt(s).getTag())) {
                            activity.selectedDevicesContainer.removeViewAt(s);
                            break;
                        }
                    }
                }
                if (deviceAddress != null) {
                    BleHeartRateManager bleManager = activity.bleManager;
                    // Cleanup is posted to the BLE worker handler so it runs in order with the
                    // manager's other queued work, while the per-address view maps are dropped
                    // right away on this thread.
                    bleManager.workerHandler.post(new DeviceCleanupTask(bleManager, deviceAddress, 0));
                    activity.nameViews.remove(deviceAddress);
                    activity.bpmViews.remove(deviceAddress);
                    activity.hrvViews.remove(deviceAddress);
                    activity.spo2Views.remove(deviceAddress);
                    activity.badgeViews.remove(deviceAddress);
                    activity.zoneBars.remove(deviceAddress);
                    activity.deviceEntries.remove(deviceAddress);
                }
                activity.updateDeviceButtonText();
                // Runs after both removals and receives the session id even when it is null.
                AppExecutors.getInstance().diskIo.execute(new DispatchTask(activity, 6, sessionId));
                break;
            case 1:
                ChatActivity activity1 = (ChatActivity) context;
                TextInputEditText textInputEditText = (TextInputEditText) value;
                ChatMessage chatMessage = (ChatMessage) payload;
                activity1.messageInput.setText("");
                String groupName = activity1.chatId;
                String conversationKind = activity1.chatType;
                // The text is read from the input field passed as value, after the screen's own
                // input box has been cleared.
                String text = textInputEditText.getText().toString();
                // The payload message is wrapped in a one-element immutable list for the send
                // task.
                List list = Collections.singletonList(chatMessage);
                Context applicationContext = activity1.getApplicationContext();
                AppExecutors.getInstance().networkIo.execute(new TaskRunnable((Object) applicationContext, groupName,
                        (Object) conversationKind, (Object) text, (Object) list, 6));
                Runnable refreshRunnable = activity1.refreshRunnable;
                Handler mainHandler = activity1.mainHandler;
                // The refresh is rescheduled only while the screen is resumed; removing the
                // pending callback first keeps a single refresh queued, now 10 s out.
                if (activity1.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    mainHandler.removeCallbacks(refreshRunnable);
                    mainHandler.postDelayed(refreshRunnable, 10000L);
                }
                break;
            default:
                ServerConfig instanceConfig = (ServerConfig) payload;
                String str = (String) value;
                androidx.emoji2.text.n_2 emojiHelper = new androidx.emoji2.text.n_2(context, '\0');
                Bitmap qrBitmap = null;
                try {
                    // The same value is used for width and height, so the bitmap is square.
                    int dp = emojiHelper.g(260);
                    // The encoded content is the normalized server URL plus a join fragment; for
                    // the string "my group" the fragment is #join=my%20group, because Uri.encode
                    // escapes the space.
                    qrBitmap = TrainingUtils.renderQrBitmap(DateUtils2.normalizeUrl(instanceConfig.url) + "#join=" + Uri.encode(str), BarcodeFormat.QR_CODE, dp, dp);
                } catch (Exception ignored) {
                    // If rendering throws, the click ends with no dialog and no message.
                    return;
                }
                LinearLayout layout = emojiHelper.f();
                layout.setPadding(emojiHelper.g(20), emojiHelper.g(8), emojiHelper.g(20), 0);
                ImageView imageView = new ImageView(context);
                imageView.setImageBitmap(qrBitmap);
                // -1 is opaque white in ARGB, so the code sits on a white background inside the
                // padding set below.
                imageView.setBackgroundColor(-1);
                imageView.setPadding(emojiHelper.g(12), emojiHelper.g(12), emojiHelper.g(12), emojiHelper.g(12));
                imageView.setAdjustViewBounds(true);
                imageView.setContentDescription("Join code of " + str);
                layout.addView(imageView);
                // The hint names the host that the code opens, taken from the same server URL as
                // the QR content.
                layout.addView(emojiHelper.b("With PAIesque: Chat → Join a group → Scan code.\nWithout the app: scan with the phone camera; the group opens in the web browser on " + DateUtils2.displayHost(instanceConfig.url) + "."));
                AlertDialogBuilder builder = new AlertDialogBuilder(context);
                AlertParams params = (AlertParams) builder.params;
                params.title = str;
                params.view = layout;
                // Done is given no listener; the dialog offers no other button.
                builder.setPositive("Done", null);
                Dialog dialog2 = builder.create();
                // FLAG_SECURE: keep the join code out of screenshots
                if (dialog2.getWindow() != null) {
                    dialog2.getWindow().addFlags(8192);
                }
                dialog2.show();
                break;
        }
    }

    /**
     * Takes value before payload, which is the reverse of the field order.
     */
    public DialogActionListener(AppCompatActivity context, Object value, Object payload, int kind) {
        this.kind = kind;
        this.context = context;
        this.value = value;
        this.payload = payload;
    }

    /** Shows the join QR code of a group. */
    public DialogActionListener(Activity context, ServerConfig currentSession, String sensorCategory) {
        // Kind 2 falls to the default branch; the config becomes payload and the string becomes
        // value, which serves as both the dialog title and the join content.
        this.kind = 2;
        this.context = context;
        this.payload = currentSession;
        this.value = sensorCategory;
    }
}
