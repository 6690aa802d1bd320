/*
 * Handles long presses by kind: 0 and 2 queue recording tasks on the disk executor, 1 recalibrates
 * altitude, 3 asks whether to discard the recording, and any other value offers to remove a shared
 * device on the analysis screen. Destructive actions go through a confirmation dialog whose
 * positive button runs the matching dialog listener. The return value tells Android whether the
 * press was consumed, and only the last branch can return false.
 */
package app.device;

import android.location.Location;
import android.view.View;
import android.widget.Toast;

import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.recording.RecordingActivity;
import org.cydarel.paiesque.recording.RecordingService;

import app.analysis.DeviceIdentity;
import app.analysis.DialogClickListener;
import app.dialog.AlertDialogBuilder;
import app.concurrent.AppExecutors;
import app.sharing.DeviceRecord;
import androidx.appcompat.app.AppCompatActivity;
import app.dialog.AlertParams;

/**
 * Long-click handler for the recording and analysis screens, selected by {@code kind}.
 */
public final class RecordingLongClickListener implements View.OnLongClickListener {
    public final int kind;
    /**
     * Cast to the recording or the analysis screen according to kind.
     */
    public final AppCompatActivity activity;

    @Override
    public final boolean onLongClick(View view) {
        switch (kind) {
            case 0: RecordingActivity activity = (RecordingActivity) this.activity;
                                AppExecutors.getInstance().diskIo.execute(new RecordingTask(activity, 5));
                                return true;
            case 1: RecordingActivity activity2 = (RecordingActivity) this.activity;
                    // While recording, recalibration needs a fresh, accurate fix and a
                    // confirmation; when not recording, it runs at once without asking.
                    if (activity2.recording) {
                        RecordingService service = activity2.recordingService;
                        if (service != null) {
                            Location location = service.gpsTracker.lastLocation;
                            long gpsTs = activity2.recordingService.gpsTracker.lastUpdateTime;
                            long now = System.currentTimeMillis();
                            int maxErr = activity2.settings.getRecordingGpsAccuracyThreshold();
                            // A fix counts when it is at most 10 s old and, unless the threshold
                            // is 0, reports an accuracy within it. For example, with a threshold
                            // of 20, a 4 s old fix of 15 m passes, while a 25 m or 12 s old fix
                            // falls through to the toast.
                            boolean ok = location != null && gpsTs > 0L && now - gpsTs <= 10000L && (maxErr == 0 || (location.hasAccuracy() && location.getAccuracy() <= maxErr));
                            if (ok) {
                                AlertDialogBuilder builder2 = new AlertDialogBuilder(activity2);
                                AlertParams params2 = (AlertParams) builder2.params;
                                params2.title = "Recalibrate altitude?";
                                params2.message = "Recalibrating during recording will cause a sudden jump in the altitude data. Continue?";
                                builder2.setPositive("Yes", new RecordingDialogListener(activity2, 2));
                                builder2.setNegative("No", null);
                                builder2.show();
                                return true;
                            }
                        }
                        // Reached when the service is null or the fix fails the check; 1 is the
                        // long toast length.
                        Toast.makeText(activity2,
                                "Recalibration requires a GPS signal. Please go outside or wait for GPS fix.", 1).show();
                    } else {
                        // Calls the same listener as the Yes button directly, with no dialog and
                        // -1, the positive-button code.
                        new RecordingDialogListener(activity2, 2).onClick(null, -1);
                    }
                    return true;
            case 2:
                    RecordingActivity activity3 = (RecordingActivity) this.activity;
                    AppExecutors.getInstance().diskIo.execute(new RecordingTask(activity3, 1));
                            return true;
            case 3: RecordingActivity activity4 = (RecordingActivity) this.activity;
                    AlertDialogBuilder builder4 = new AlertDialogBuilder(activity4);
                    AlertParams params4 = (AlertParams) builder4.params;
                    params4.title = "Discard recording?";
                    params4.message = "All data from this recording will be lost.";
                    builder4.setPositive("Discard", new RecordingDialogListener(activity4, 1));
                    builder4.setNegative("Keep", null);
                    builder4.show();
                    return true;
            default:
                    AnalysisActivity activity5 = (AnalysisActivity) this.activity;
                    DeviceIdentity instance = activity5.trackController.selection;
                    boolean handled2 = false;
                    // Only a selection with details can be matched to a shared record by
                    // manufacturer and model.
                    if (instance != null && instance.hasDetails) {
                        DeviceRecord instance2 = activity5.sharingController.findByKey(instance.manufacturer, instance.model);
                        if (instance2 != null) {
                            AlertDialogBuilder builder5 = new AlertDialogBuilder(activity5);
                            ((AlertParams) builder5.params).title = "Remove shared device";
                            String message = "Remove \"" + instance2.userName + " – " + instance2.deviceName + "\" and all downloaded data?";
                            ((AlertParams) builder5.params).message = message;
                            builder5.setPositive("Remove", new DialogClickListener(activity5, 0, instance2));
                            builder5.setNegative("Cancel", null);
                            builder5.show();
                            handled2 = true;
                        }
                    }
                    // Returns false when nothing matched, so the long press is not consumed.
                    return handled2;
        }
    }

    public RecordingLongClickListener(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
