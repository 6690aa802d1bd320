/*
 * Handles the three buttons of the heart-rate delete dialog, chosen by mode. Modes 0 and 1 open
 * the date picker for the start or end time. Any other value starts a deletion; the dialog's
 * positive button uses 2. A deletion reads the selected device and both calendars from the shared
 * fragment, shows a progress message through the activity's data manager on the UI thread, queues
 * a HeartRateTask on the disk executor and closes the dialog.
 */
package app.heartrate.ui;

import android.view.View;
import android.widget.Toast;

import app.concurrent.AppExecutors;
import app.log.AppLogger;
import app.tasks.HeartRateTask;
import app.trends.DataManager;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.settings.AcwrSettingsTask;

public final class DeleteActionClickListener implements View.OnClickListener {
    public final int mode;
    public final DeleteHeartRateFragment fragment;

    public DeleteActionClickListener(DeleteHeartRateFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.fragment.showDatePicker(true);
                break;
            case 1:
                this.fragment.showDatePicker(false);
                break;
            default:
                DeleteHeartRateFragment fragment = this.fragment;
                final int deviceId;
                // The spinner position indexes devices directly. When no devices were loaded, the
                // placeholder at position 0, or a position of -1, falls outside the list and gives
                // -1, which leads to the toast below.
                int n = fragment.deviceSpinner.getSelectedItemPosition();

                if (n >= 0 && n < fragment.devices.size()) {
                    deviceId = (int) fragment.devices.get(n).id;
                } else {
                    deviceId = -1;
                }

                if (deviceId == -1) {
                    Toast.makeText(fragment.getContext(), "Please select a device",
                            Toast.LENGTH_SHORT).show();
                } else if (
                        fragment.startTime.getTimeInMillis() < fragment.endTime.getTimeInMillis()) {

                    /* Convert to unix time (seconds, not millis) */
                    long startUnix = fragment.startTime.getTimeInMillis() / 1000;
                    // Integer division drops the milliseconds, so 1700000000999 ms becomes
                    // 1700000000 s.
                    long endUnix = fragment.endTime.getTimeInMillis() / 1000;

                    MainActivity activity = (MainActivity) fragment.listener;
                    AppLogger.debug("MainActivity",
                        "Delete confirmed: device=" + deviceId + ", start=" + startUnix + ", end=" + endUnix);
                    DataManager dataManager = activity.progressView;
                    ((MainActivity) dataManager.context).runOnUiThread(
                        new AcwrSettingsTask(dataManager, "Deleting heart rate samples...", 0, 0));
                    AppExecutors.getInstance().diskIO.execute(
                        new HeartRateTask(activity, deviceId, startUnix, endUnix, 1));
                    // The dialog closes right after the task is queued, without waiting for it to
                    // finish.
                    fragment.dismiss();

                } else {
                    // Equal start and end times also land here, because the range must not be
                    // empty.
                    Toast.makeText(fragment.getContext(), "End time must be after start time",
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
