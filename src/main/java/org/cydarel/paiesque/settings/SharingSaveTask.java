/*
 * Writes one integer to the sharing activity's general settings, with kind choosing the key. Only
 * the chat-check interval reschedules anything, through ValueRounder.scheduleSharing, and only the
 * past-days write holds the store's lock. The value is stored as given, with no range check.
 */
package org.cydarel.paiesque.settings;

import app.core.SettingsStore;
import schedule.ValueRounder;

// Stores one sharing setting: 0 = chat check minutes, 1 = sending interval,
// 2 = past days.
public final class SharingSaveTask implements Runnable {
	public final int kind;

	public final SharingSettingsActivity activity;
	public final int value;

	public SharingSaveTask(SharingSettingsActivity activity, int value, int kind) {
		super();

		this.kind = kind;
		this.activity = activity;
		this.value = value;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0 : {
SharingSettingsActivity activity = this.activity;
int value = this.value;
activity.settings.putGeneralInt(value, "sharing_chat_check_minutes");
ValueRounder.scheduleSharing(activity);
				break;
			}
			case 1 : {
SharingSettingsActivity activity = this.activity;
int value = this.value;
activity.settings.putGeneralInt(value, "sharing_interval_sec");
				break;
			}
			default : {
SharingSettingsActivity activity = this.activity;
int value = this.value;
SettingsStore store = activity.settings;
synchronized (store) {
	activity.settings.putGeneralInt(value, "sharing_past_days");
}
				break;
			}
		}
	}
}
