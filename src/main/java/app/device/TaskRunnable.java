/*
 * Bundles unrelated deferred jobs into one Runnable whose kind picks the branch in run(). The
 * generic target, first, second, third and text fields are cast to whatever that branch expects,
 * so a caller must fill them in the order its kind reads them. The jobs cover BLE unsubscribe,
 * disconnect cleanup with auto-reconnect, a traced computation that reports a WorkManager
 * operation state, writing markdown text to a file for HelpActivity, live CSV import, and sending
 * chat messages. Some kinds chain: kind 5 schedules kind 4 under a 30 s timeout, and kind 8 reads
 * a caption and schedules kind 7 on the single-thread executor.
 */
package app.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Trace;


import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.analysis.ChartLoadTask;
import app.analysis.LiveModeController;
import app.background.UiPlotRunnable;
import app.chat.ChatMessage;
import app.concurrent.AppExecutors;
import app.log.AppLogger;
import app.csvimport.CollectionFactory;
import media.store.MediaEntry;
import media.store.MediaTextBuilder;
import messaging.DateUtils2;
import org.cydarel.paiesque.HelpActivity;
import org.cydarel.paiesque.chat.ChatActivity;
import org.cydarel.paiesque.chat.ShareIntoActivity;
import org.cydarel.paiesque.recording.RecordingService;
import app.sharing.DeviceRecord;
import app.training2.TrainingUtils;
import app.trends.RunnableCallable;

/**
 * Runnable that performs one of several deferred tasks, chosen by {@code kind}.
 */
public final class TaskRunnable implements Runnable {

    /**
     * Kinds 0 to 7 have their own branches. Any other value, including the 8 set by the share
     * constructor, runs the default branch.
     */
    public final int kind;
    public final Object target;
    public final Object first;
    public final String text;
    public final Object second;
    public final Object third;

    public TaskRunnable(Object target, Object first, String text, Object second, Object third, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.text = text;
        this.second = second;
        this.third = third;
    }

    /**
     * Differs from the constructor above only in the order of text and first. When both arguments
     * are strings the call is ambiguous, so callers cast one to Object, as kind 5 does, to pick
     * this overload.
     */
    public TaskRunnable(Object target, String text, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.target = target;
        this.text = text;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    // Reads the caption from the text field when run, then sends and opens the chat.
    public TaskRunnable(ShareIntoActivity target, TextInputEditText first, ArrayList second, String text, String third) {
        this.kind = 8;
        this.target = target;
        this.first = first;
        this.second = second;
        this.text = text;
        this.third = third;
    }

    @Override
    public void run() {
        switch (kind) {
// Unsubscribes from a characteristic on the worker thread: first is the GATT, second and third
// are the UUIDs passed through.
case 0: {
    ((BleHeartRateManager) target).unsubscribe((BluetoothGatt) first, text, (UUID) second, (UUID) third);
    break;
}
case 1: {
    BleGattCallback outer1 = (BleGattCallback) target;
    String device1 = text;
    BluetoothGatt gatt1 = (BluetoothGatt) first;
    String deviceId1 = (String) second;
    String deviceName1 = (String) third;

            // If a newer GATT has already replaced this one, just close the stale object.
            BluetoothGatt currentActive = outer1.manager.gattByAddress.get(device1);
            // Compared by identity: a different GATT object stored for the same address means a
            // reconnect has already replaced this one. In that case only the stale object is
            // closed, and the newer connection's state is left alone.
            if (currentActive != null && currentActive != gatt1) {
                gatt1.close();
                return;   // newer GATT exists — do nothing
            }

            // --- Normal cleanup path ------------
            gatt1.close();

            outer1.manager.connectingSet.remove(device1);
            // The two-argument remove drops the mapping only if it still points at this GATT.
            outer1.manager.gattByAddress.remove(device1, gatt1);
            outer1.manager.discoveredSet.remove(device1);
            outer1.manager.pendingCharReads.remove(device1);
            outer1.manager.readingSet.remove(device1);

            SmoothingWindow hrvWindow = outer1.manager.hrvWindowByAddress.remove(device1);
            if (hrvWindow != null) hrvWindow.reset();
            outer1.manager.lastNotifyByAddress.remove(device1);

            outer1.manager.heartRateByAddress.remove(device1);
            outer1.manager.rrIntervalsByAddress.remove(device1);

            outer1.manager.writeQueues.remove(device1);
            outer1.manager.inFlightWrites.remove(device1);
            outer1.manager.connectedGatts.remove(gatt1);
            outer1.manager.connectedAddresses.remove(device1);
            // Pending read callbacks for this address are cancelled, along with its timeout,
            // before the registry forgets the device and the activity is told it disconnected.
            Handler hr = outer1.manager.readHandlers.remove(device1);
            if (hr != null) hr.removeCallbacksAndMessages(null);
            outer1.manager.cancelTimeout(device1);
            outer1.manager.rssiHandlers.remove(device1);
            outer1.manager.dataStore.forget(device1);
            outer1.manager.notifyActivity(device1, false);

            // Everything below is the auto-reconnect path, taken only while a recording is active.
            if (!RecordingService.recordingActive) return;

            // Backoff check: skip reconnecting until the stored time has passed.
            Long nextTry = outer1.manager.backoffUntilByAddress.get(device1);
            // For example, with nextTry 5000 ms in the future, the attempt is logged with about
            // 5000 ms remaining and skipped. Once that time has passed, the reconnect proceeds.
            if (nextTry != null && System.currentTimeMillis() < nextTry) {
                AppLogger.debug("BleHeartRateManager", "[" + deviceId1 + " | " + deviceName1 + "] Backing off reconnect (" + (nextTry - System.currentTimeMillis()) + " ms remaining)");
                return;
            }

            android.bluetooth.BluetoothDevice device = outer1.manager.bluetoothAdapter.getRemoteDevice(device1);
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                AppLogger.info("BleHeartRateManager", "[" + deviceId1 + " | " + deviceName1 + "] Device not bonded – skipping auto‑connect");
                return;
            }

            String resolvedIdentity = device.getAddress();
            // A name already known for the address wins over the one passed in. The chosen name is
            // written back so later log lines and lookups find it.
            String name = outer1.manager.deviceNameByAddress.getOrDefault(resolvedIdentity, deviceName1);
            outer1.manager.deviceNameByAddress.put(resolvedIdentity, name);

            // Prevents a second connection when another path has already stored a GATT for this
            // address or is connecting to it.
            if (outer1.manager.gattByAddress.containsKey(resolvedIdentity) || outer1.manager.connectingSet.contains(resolvedIdentity)) {
                return;
            }

            AppLogger.info("BleHeartRateManager", "[" + deviceId1 + " | " + deviceName1 + "] Recording active – requesting auto‑connect for identity address " + resolvedIdentity);
            android.bluetooth.BluetoothDevice bondedDevice = outer1.manager.bluetoothAdapter.getRemoteDevice(resolvedIdentity);
            // autoConnect true asks the stack to connect whenever the device is next available.
            // Callbacks go to stateReceiver on workerHandler, over LE with the 1M PHY.
            BluetoothGatt newGatt = bondedDevice.connectGatt(outer1.manager.appContext, true, outer1.manager.stateReceiver, android.bluetooth.BluetoothDevice.TRANSPORT_LE, android.bluetooth.BluetoothDevice.PHY_LE_1M_MASK, outer1.manager.workerHandler);
            if (newGatt != null) {
                // Once the new GATT is stored, a late cleanup for an older GATT of this address
                // takes the stale-close path above.
                outer1.manager.gattByAddress.put(resolvedIdentity, newGatt);
                outer1.manager.lastSeenByAddress.put(resolvedIdentity, deviceName1);
            } else {
                AppLogger.warn("BleHeartRateManager", "[" + deviceId1 + " | " + deviceName1 + "] autoConnect failed to start (null GATT)");
            }

    break;
}
case 2: {
    String tag2 = text;
    kotlin.jvm.functions.Function0 computation2 = (kotlin.jvm.functions.Function0) first;
    androidx.lifecycle.MutableLiveData updates2 = (androidx.lifecycle.MutableLiveData) second;
    androidx.concurrent.futures.CallbackToFutureAdapter.Completer listener2 = (androidx.concurrent.futures.CallbackToFutureAdapter.Completer) third;
            // The same flag guards beginSection and endSection, so the trace section stays
            // balanced.
            boolean tracingEnabled2 = androidx.tracing.Trace.isEnabled();
            try {
                if (tracingEnabled2) {
                    java.util.Objects.requireNonNull(tag2, "label");
                    Trace.beginSection(TrainingUtils.truncateTo127(tag2));
                }
                try {
                    // Any Throwable from the computation is reported both as a FAILURE state and
                    // as the future's exception. On success, both receive SUCCESS.
                    computation2.invoke();
                    androidx.work.Operation.State result2 = androidx.work.Operation.SUCCESS;
                    updates2.postValue(result2);
                    listener2.set(result2);
                } catch (Throwable err2) {
                    updates2.postValue(new androidx.work.Operation.State.FAILURE(err2));
                    listener2.setException(err2);
                }
            } finally {
                if (tracingEnabled2) {
                    Trace.endSection();
                }
            }
    break;
}
case 3: {
    HelpActivity outer3 = (HelpActivity) target;
    File file3 = (File) first;
    String markdown3 = text;
    String buttonId3 = (String) second;
    String dialogMessage3 = (String) third;
    // Any exception while opening or writing leaves success3 false. Try-with-resources closes the
    // stream on both paths.
    boolean success3 = false;
    try {
        try (OutputStream out3 = new FileOutputStream(file3)) {
            byte[] data3 = markdown3.getBytes(StandardCharsets.UTF_8);
            out3.write(data3);
        }
        success3 = true;
    } catch (Exception e3) {
        // success3 stays false
    }
    final boolean finalSuccess3 = success3;
    // The result, button id, dialog message and markdown go to the UI thread in a UiPlotRunnable
    // with mode 0.
    outer3.runOnUiThread(new UiPlotRunnable(outer3, finalSuccess3, buttonId3, dialogMessage3, markdown3, 0));
    break;
}
case 4: {
    LiveModeController outer4 = (LiveModeController) target;
    String connLabel4 = text;
    String deviceName4 = (String) first;
    String csv4 = (String) second;
    String userName4 = (String) third;
    // The repository call takes the user name and CSV before the device name, a different order
    // from the fields here.
    outer4.sessionSource.remoteRepository.importLive(connLabel4, userName4, csv4, deviceName4);
    break;
}
case 5: {
    LiveModeController outer5 = (LiveModeController) target;
    String connLabel5 = text;
    String fileName5 = (String) first;
    String lockId5 = (String) second;
    DeviceRecord deviceInfo5 = (DeviceRecord) third;
            ConcurrentHashMap<String, String> inFlight5 = outer5.inFlight;
            try {
                // The cached entry is looked up under the label and file name joined by a bar,
                // e.g. "conn1|run.csv", and turned into CSV text.
                String csvNew5 = MediaTextBuilder.buildText(
                        (MediaEntry) CollectionFactory.entriesCache.get(connLabel5 + "|" + fileName5));
                if (csvNew5 == null || csvNew5.isEmpty()) return;

                // Text identical to what is already in flight for this lock id is not imported
                // twice.
                if (csvNew5.equals(inFlight5.get(lockId5))) return;

                LiveModeController.logDecryptedCsv(fileName5, csvNew5.getBytes(StandardCharsets.UTF_8));
                long nowTs5 = System.currentTimeMillis();
                // Recorded before scheduling; a failed schedule clears the mark again.
                inFlight5.put(lockId5, csvNew5);
                String deviceName5 = deviceInfo5.deviceName;
                try {
                    // Kind 4 performs the import under a 30 s timeout. The (Object) cast selects
                    // the overload that puts connLabel5 in text and the device name in first.
                    AppExecutors.getInstance().submitWithTimeout(
                            new RunnableCallable(
                                    new TaskRunnable(outer5, connLabel5, (Object) deviceName5, csvNew5, deviceInfo5.userName, 4), 1),
                            30_000L, false);
                } catch (Exception schedErr5) {
                    // The two-argument remove clears the mark only if it still holds this text,
                    // leaving a newer in-flight value untouched.
                    inFlight5.remove(lockId5, csvNew5);
                    AppLogger.warn("LiveModeController",
                            "Live-file import failed for " + fileName5 + ": " + schedErr5.getMessage());
                    return;
                }

                // The lock timestamp and the chart reload happen only after scheduling has
                // succeeded.
                outer5.sessionLocks.put(lockId5, nowTs5);

                outer5.analysisActivity.runOnUiThread(new ChartLoadTask(outer5, 0));

            } catch (Exception e5) {
                AppLogger.warn("LiveModeController",
                        "Live-file refresh failed for " + fileName5 + ": " + e5.getMessage());
            }
    break;
}
case 6: {
    Context context6 = (Context) target;
    String chatName6 = text;
    String chatId6 = (String) first;
    String text6 = (String) second;
    List attachments6 = (List) third;
                // Unlike kind 7, the attachments are passed as one list rather than split across
                // separate sends.
                DateUtils2.sendToChat(context6, chatName6, chatId6, text6, attachments6);
    break;
}
case 7: {
    ShareIntoActivity outer7 = (ShareIntoActivity) target;
    ArrayList<ChatMessage> inlineAttachments7 = (ArrayList<ChatMessage>) first;
    String groupName7 = text;
    String groupId7 = (String) second;
    String text7 = (String) third;
                // For example, three attachments produce three sends with captions text7, "" and
                // "". An empty list produces one send carrying only the text.
                if (inlineAttachments7.isEmpty()) {
                    // No attachments: send the text alone
                    DateUtils2.sendToChat(outer7, groupName7, groupId7, text7, new ArrayList<>());
                } else {
                    // One message per attachment; the text goes with the first only.
                    for (int fileIdx7 = 0; fileIdx7 < inlineAttachments7.size(); fileIdx7++) {
                        ArrayList<ChatMessage> single7 = new ArrayList<>();
                        single7.add(inlineAttachments7.get(fileIdx7));
                        String caption7 = (fileIdx7 == 0) ? text7 : "";
                        DateUtils2.sendToChat(outer7, groupName7, groupId7, caption7, single7);
                    }
                }
    break;
}
default: {
    ShareIntoActivity outer8 = (ShareIntoActivity) target;
    TextInputEditText et8 = (TextInputEditText) first;
    ArrayList<ChatMessage> inlineAttachments8 = (ArrayList<ChatMessage>) second;
    String groupName8 = text;
    String groupId8 = (String) third;
                // The caption is read when this runs, not when the task was built, so edits made
                // in between are included.
                String caption8 = et8.getText().toString();
                // Sending is handed to the single-thread executor, while the chat is opened and
                // this activity finished at once, without waiting for the sends.
                AppExecutors.getInstance().singleExecutor.execute(
                        new TaskRunnable(outer8, inlineAttachments8, groupName8, groupId8, caption8, 7));
                outer8.startActivity(ChatActivity.createIntent(outer8, groupName8, groupId8));
                outer8.finish();
    break;
}
        }
    }
}
