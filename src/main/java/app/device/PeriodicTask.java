/*
 * Self-rescheduling runnable for the recording service. Mode 0 is a reconnect loop: every 15
 * seconds while a session is active and not paused, it asks the heart rate store to connect each
 * participant not yet connected. Any other mode refreshes the notification every second while a
 * session is active. Each run posts itself again on its handler only while its condition holds.
 * Once the condition fails, the loop stops and must be posted again to restart.
 */
package app.device;

import app.log.AppLogger;
import org.cydarel.paiesque.recording.RecordingService;

public final class PeriodicTask implements Runnable {
    public final int mode;
    public final RecordingService service;

    public PeriodicTask(RecordingService recordingService, int mode) {
        this.mode = mode;
        this.service = recordingService;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                RecordingService recordingService = this.service;
                if (recordingService.sessionActive && !recordingService.paused) {
                    // Retry every known device that is not currently connected.
                    for (DeviceInfo2 device : (java.util.Set<DeviceInfo2>) recordingService.participants) {
                        String address = device.bleAddress;
                        // Participants without a BLE address, or with device id -999, are skipped.
                        if (address != null && device.deviceId != -999L) {
                            // Presence in connectedAddresses is the test for being connected, so
                            // an address missing from that set is retried on every pass.
                            if (!recordingService.heartRateStore.connectedAddresses.contains(address)) {
                                AppLogger.info("RecordingService", "Periodic reconnect: trying to reconnect " + device.name + " (" + device.bleAddress + ")");
                                recordingService.heartRateStore.connect(device.name, device.bleAddress);
                            }
                        }
                    }
                    // The repost happens only inside the active-and-unpaused branch, so pausing or
                    // ending the session stops this loop.
                    recordingService.resumeHandler.postDelayed(this, 15000L);
                    return;
                }
                return;
            default:
                RecordingService recordingService2 = this.service;
                if (recordingService2.sessionActive) {
                    recordingService2.updateNotification();
                    // Reposting only while the session is active ends the one-second notification
                    // updates when the session ends.
                    recordingService2.tickHandler.postDelayed(this, 1000L);
                    return;
                }
                return;
        }
    }
}
