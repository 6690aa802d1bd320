package pool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.concurrent.AppExecutors;
import app.device.ActionTask;
import app.analysis.HeartRateSample;
import app.device.DeviceInfo2;
import app.device.HeartRateExporter;
import app.health.GroupTransfer;
import media.store.FileNames;

/**
 * Small holder of the BLE manager's helpers; kind says which one:
 * 26 carries the manager for the heart-rate watchdog that DispatchHolder/DispatchRunnable post
 * every 5 s; 27 is the group-upload cache of HeartRateExporter (entries already sent this
 * session, cleared at each start); 28 is the recording screen's device-information listener
 * (owner is the activity).
 */
public final class ByteBufferPool {
    public final int kind;
    public final Object owner;
    public final ConcurrentHashMap.KeySetView<String, Boolean> entries = ConcurrentHashMap.newKeySet();

    public ByteBufferPool(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public ByteBufferPool(int kind) {
        this(kind, null);
    }

    /**
     * Kind 28: a Device Information or name read finished. The values are stored with the device
     * in the background (ActionTask kind 0).
     */
    public void onDeviceInfo(String address, String manufacturer, String model, String serial,
                             byte[] systemId, String name) {
        AppExecutors.getInstance().background.execute(
                new ActionTask(this, address, manufacturer, model, serial, systemId, name));
    }

    /**
     * Kind 27: uploads the recording session's samples of one device into the group directory
     * (FileNames.sessionFileName, CSV as HeartRateExporter.buildCsv). While recording the file is
     * sent again with each status; the final upload (finished true) is sent once per session and
     * device and remembered in entries.
     */
    public void uploadDeviceSamples(GroupTransfer transfer, String deviceHash, String sessionId,
                                    ArrayList samples, DeviceInfo2 device, boolean finished) throws IOException {
        if (samples.isEmpty()) {
            return;
        }
        String key = transfer.dirPath + "/" + deviceHash + "_" + sessionId;
        if (entries.contains(key)) {
            return;
        }
        long start = ((HeartRateSample) samples.get(0)).timestamp;
        byte[] csv = HeartRateExporter.buildCsv(samples, device, transfer.deviceKey.fingerprint);
        transfer.uploadEncrypted(FileNames.sessionFileName(start, deviceHash, sessionId), csv);
        if (finished) {
            entries.add(key);
        }
    }

    public void writeDeviceSamples(GroupTransfer transfer, String deviceHash, String sessionId,
                                   ArrayList samples, DeviceInfo2 device, boolean finished) throws IOException {
        uploadDeviceSamples(transfer, deviceHash, sessionId, samples, device, finished);
    }
}
