/*
 * Runnable that saves one choice from a settings dialog, the entry at index in values, and then
 * updates the UI. Kind 0 stores a sample interval clamped to 1 to 60 seconds and posts
 * ActionRunnable. Any other kind stores a GPS accuracy threshold of at least 0, pushes the value
 * to the running service's GPS tracker, and posts DispatchRunnable 29 with the dialog.
 */
package app.device;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.Objects;

import app.core.SettingsStore;
import app.runnables.DispatchRunnable;
import app.trends.ActionRunnable;
import org.cydarel.paiesque.recording.RecordingActivity;
import org.cydarel.paiesque.recording.RecordingService;

public final class SettingsUpdateTask implements Runnable {
	public final int kind;
	public final RecordingActivity activity;
	public final SettingsStore settings;
	public final int[] values;
	public final int index;
	public final DialogInterface dialog;

	public SettingsUpdateTask(RecordingActivity activity, SettingsStore settings, int[] values, int index, DialogInterface dialog, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.settings = settings;
		this.values = values;
		this.index = index;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		int kind = this.kind;
		SettingsStore settings = this.settings;
		switch (kind) {
			case 0: {
				int constant = RecordingActivity.REQUEST_CODE;
				int[] values = this.values;
				int index = this.index;
				int value = values[index];
				// Throws NullPointerException before anything is stored when settings is null.
				settings.getClass();
				if (value < 1) {
					value = 1;
				}
				// Example: 0 is stored as 1, 90 as 60 and 15 as 15.
				settings.putIntSetting(value > 60 ? 60 : value, "recording_sample_interval_seconds", "general");
				Activity activity = this.activity;
				DialogInterface dialog = this.dialog;
				activity.runOnUiThread(new ActionRunnable(activity, values, index, dialog, 4));
				return;
			}
			default: {
				int constant = RecordingActivity.REQUEST_CODE;
				int[] values = this.values;
				int index = this.index;
				int value = values[index];
				settings.getClass();
				settings.putIntSetting(value < 0 ? 0 : value, "recording_gps_accuracy_threshold_meters", "general");
				RecordingActivity activity = this.activity;
				RecordingService service = activity.recordingService;
				if (service != null) {
					// Re-reads the unclamped entry, so -5 stores 0 in settings but sets
					// sampleCounter to -5.
					int accuracy = values[index];
					GpsTracker2 gpsTracker = service.gpsTracker;
					if (gpsTracker != null) {
						gpsTracker.sampleCounter = accuracy;
					}
				}
				DialogInterface dialog = this.dialog;
				// Runs after the setting is saved, so a null dialog throws only once the value is
				// already stored.
				Objects.requireNonNull(dialog);
				activity.runOnUiThread(new DispatchRunnable(29, dialog));
				return;
			}
		}
	}
}
