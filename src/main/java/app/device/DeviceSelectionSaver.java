/*
 * Runnable that acts on a set of selected device names for a RecordingActivity, in one of two
 * modes chosen by kind. Both modes resolve each name to a BLE address through the activity's
 * deviceEntries, with the device repository as fallback. Mode 0 posts RecordingTask 14 to the UI
 * thread only when every name maps to a connected address. Any other kind saves the matching
 * repository ids as a JSON array in general settings.
 */
package app.device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import app.log.AppLogger;
import org.json.JSONArray;
import org.cydarel.paiesque.recording.RecordingActivity;

public final class DeviceSelectionSaver implements Runnable {
	public final int kind;
	public final RecordingActivity activity;
	public final Set keys;

	public DeviceSelectionSaver(RecordingActivity activity, Set keys, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.keys = keys;
	}

	@Override
	public final void run() {
		int kind = this.kind;
		Set keys = this.keys;
		RecordingActivity activity = this.activity;
		switch (kind) {
			case 0: {
				int constant = RecordingActivity.REQUEST_CODE;
				// An empty set skips the loop and posts the task at once.
				for (String key : (Set<String>) keys) {
					Iterator iter = activity.deviceEntries.values().iterator();
					String bleAddress = null;
					while (iter.hasNext()) {
						DeviceEntry entry = (DeviceEntry) iter.next();
						if (entry.name.equals(key)) {
							bleAddress = entry.address;
							break;
						}
					}
					if (bleAddress == null) {
						// The repository fallback accepts only devices whose stored address is
						// non-null.
						for (DeviceInfo2 info : (ArrayList<DeviceInfo2>) activity.repository.getAllDevices()) {
							if (info.name != null && info.name.equals(key)) {
								String address = info.bleAddress;
								if (address != null) {
									bleAddress = address;
									break;
								}
							}
						}
					}
					// Stop unless every selected device is currently connected.
					if (bleAddress == null || !activity.bleManager.connectedAddresses.contains(bleAddress)) {
						return;
					}
				}
				activity.runOnUiThread(new RecordingTask(activity, 14));
				return;
			}
			default: {
				int constant = RecordingActivity.REQUEST_CODE;
				JSONArray array = new JSONArray();
				for (String key : (Set<String>) keys) {
					Iterator iter = activity.deviceEntries.values().iterator();
					String bleAddress = null;
					while (iter.hasNext()) {
						DeviceEntry entry = (DeviceEntry) iter.next();
						if (entry.name.equals(key)) {
							bleAddress = entry.address;
							break;
						}
					}
					long id;
					// A known address upserts the device with its name and the scan-results entry
					// for that address. Otherwise only an existing repository row with that name
					// supplies the id.
					if (bleAddress != null) {
						id = activity.repository.upsertDevice(key, bleAddress, null, null, null, (String) activity.bleManager.scanResults.get(bleAddress), null);
					} else {
						id = -1L;
						for (DeviceInfo2 info : (ArrayList<DeviceInfo2>) activity.repository.getAllDevices()) {
							if (info.name != null && info.name.equals(key)) {
								id = info.deviceId;
								break;
							}
						}
					}
					// -1 marks a name with no repository match; both -1 and -999 are left out of
					// the array.
					if (id != -1L && id != -999L) {
						array.put(id);
					}
				}
				// Overwrites the previous selection; an empty set saves "[]".
				activity.settings.putGeneralString("selected_device_ids", array.toString());
				AppLogger.info("RecordingActivity", "Saved device selection (ids): " + array);
				return;
			}
		}
	}
}
