/*
 * Serves three steps picked by action. Steps 0 and 1 read a device's samples between startMillis
 * and endMillis from the repository held in data, then post the next step to the UI thread. Step 2
 * shows the export confirmation for samples held in data. Step 0 posts a step-2 task, step 1
 * passes a non-empty result to l_2 with code 16, and both post ActivityActionRunnable when nothing
 * is found.
 */
package app.analysis;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import java.util.ArrayList;

import app.device.DeviceInfo2;
import app.device.RecordingRepository;
import org.cydarel.paiesque.analysis.AnalysisActivity;

/**
 * Loads the samples of a device in a time range, and asks before exporting the visible range.
 */
public final class SampleLoaderTask implements Runnable {

    public final AnalysisActivity activity;
    public final int action;
    /**
     * A RecordingRepository for actions 0 and 1, and the sample list for action 2.
     */
    public final Object data;
    public final DeviceInfo2 device;
    public final long startMillis;
    public final long endMillis;

    /**
     * action should be 0 or 1 here, since run reads data as a sample list for every other code.
     */
    public SampleLoaderTask(AnalysisActivity activity, RecordingRepository repository, DeviceInfo2 device, long startMillis, long endMillis, int action) {
        this.action = action;
        this.activity = activity;
        this.data = repository;
        this.device = device;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    public SampleLoaderTask(AnalysisActivity activity, DeviceInfo2 device, ArrayList samples, long startMillis, long endMillis) {
        // Always action 2, so run goes straight to the export dialog with the given samples.
        this.action = 2;
        this.activity = activity;
        this.device = device;
        this.data = samples;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    @Override
    public final void run() {
        int action = this.action;
        Object data = this.data;
        switch (action) {
            case 0:
                RecordingRepository repository = (RecordingRepository) data;
                int i = AnalysisActivity.initialMode;
                DeviceInfo2 device = this.device;
                long deviceId = device.deviceId;
                long startMillis = this.startMillis;
                long endMillis = this.endMillis;

                // An empty range goes to ActivityActionRunnable. Otherwise the UI thread gets a new task
                // with action 2, which asks before exporting.
                ArrayList retained = repository.getSamplesInRange(deviceId, startMillis, endMillis);
                if (retained.isEmpty()) {
                    this.activity.runOnUiThread(new ActivityActionRunnable(this.activity, 1));
                } else {
                    // The new task carries the loaded list, so the dialog shows exactly the
                    // samples that were read.
                    this.activity.runOnUiThread(new SampleLoaderTask(this.activity, device, retained, startMillis, endMillis));
                }
                break;
            case 1:
                RecordingRepository repository2 = (RecordingRepository) data;
                int i2 = AnalysisActivity.initialMode;
                DeviceInfo2 device2 = this.device;
                long startMillis2 = this.startMillis;
                long endMillis2 = this.endMillis;

                ArrayList retained2 = repository2.getSamplesInRange(device2.deviceId, startMillis2, endMillis2);
                if (retained2.isEmpty()) {
                    // Action 1 passes ActivityActionRunnable a different code (3) than action 0 (1).
                    this.activity.runOnUiThread(new ActivityActionRunnable(this.activity, 3));
                } else {
                    // A non-empty result is passed with the activity and device to l_2 under code
                    // 16.
                    this.activity.runOnUiThread(new androidx.emoji2.text.l_2(this.activity, device2, retained2, 16));
                }
                break;
            default:
                ArrayList samples = (ArrayList) data;
                int i3 = AnalysisActivity.initialMode;
                // Times are formatted to the second as year-month-day and 24-hour time, using the
                // default time zone and locale.
                java.text.DateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());

                long startMillis3 = this.startMillis;
                String startText = format.format(new java.util.Date(startMillis3));
                long endMillis3 = this.endMillis;
                String endText = format.format(new java.util.Date(endMillis3));

                AnalysisActivity activity = this.activity;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle("Export visible range?");

                StringBuilder msg = new StringBuilder();
                DeviceInfo2 device3 = this.device;
                // The message names the device, the range and the number of samples that will be
                // exported.
                msg.append("Device: ").append(device3.getDisplayName())
                        .append("\nRange: ").append(startText).append(" – ").append(endText)
                        .append("\nSamples: ").append(samples.size())
                        .append("\n\nOnly the samples currently visible in the chart will be exported. Zoom or pan the chart to adjust the range.");

                builder.setMessage(msg.toString());
                // Export hands the same samples and bounds to OpenTreeClickListener; Cancel only
                // dismisses.
                builder.setPositiveButton("Export", new OpenTreeClickListener(activity, device3, samples, startMillis3, endMillis3));
                builder.setNegativeButton("Cancel", null);
                builder.show();
                break;
        }
    }

}
