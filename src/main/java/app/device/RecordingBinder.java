/*
 * Binder that carries a reference to a RecordingService, so a client holding it can reach the
 * service object directly.
 */
package app.device;

import android.os.Binder;

import org.cydarel.paiesque.recording.RecordingService;

public final class RecordingBinder extends Binder {
    public final RecordingService service;

    public RecordingBinder(RecordingService recordingService) {
        this.service = recordingService;
    }
}
