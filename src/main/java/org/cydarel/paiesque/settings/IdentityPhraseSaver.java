/*
 * Saves the sharing identity settings, with the kind field deciding what the phrase field holds.
 * Kind 0 treats it as the display name and writes it only when its trimmed form differs from the
 * stored name. Any other kind stores the trimmed phrase if it is long enough, then clears
 * ProfilePublisher.lastPublished and posts DispatchRunnable 14 to the UI thread.
 */
package org.cydarel.paiesque.settings;

import org.cydarel.paiesque.PaiesqueApplication;

import app.core.SettingsStore;
import app.crypto.MemberKeys;
import app.dispatch2.DispatchRunnable;
import app.health.HealthSharingHelper;
import app.health.ProfilePublisher;

// 0 = stores the name if it changed, 1 = stores the identity phrase if it
// has at least 16 characters.
public final class IdentityPhraseSaver implements Runnable {
	public final int kind;

	public final SharingSettingsActivity activity;
	public final String phrase;

	public IdentityPhraseSaver(SharingSettingsActivity activity, String phrase, int kind) {
		super();

		this.kind = kind;
		this.activity = activity;
		this.phrase = phrase;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0 : {
SharingSettingsActivity activity = this.activity;
String name = this.phrase;

// The comparison uses the trimmed name, but saveUserName gets it untrimmed. An unchanged name
// writes nothing and leaves lastPublished as it is.
if (!name.trim().equals(HealthSharingHelper.getUserName(activity))) {
	HealthSharingHelper.saveUserName(activity, name);
	ProfilePublisher.lastPublished.clear();
}
				break;
			}
			default : {
SharingSettingsActivity activity = this.activity;
String phrase = this.phrase;

// Locking on HealthSharingHelper.class makes the check, the store write and the MemberKeys cache
// clear one step for any code that locks the same class. A null phrase, or one of 15 characters
// after trimming, stores nothing, but the two lines after this block still run.
synchronized (HealthSharingHelper.class) {
	boolean ok = phrase != null &&
            phrase.trim().length() >= 16;

	if (ok) {
		((SettingsStore) ((PaiesqueApplication)
                activity.getApplicationContext()).dataManager.settingsManager)
                .putGeneralString("sharing_identity_phrase",
                        phrase.trim());
		MemberKeys.cache.clear();
	}
}
ProfilePublisher.lastPublished.clear();
activity.runOnUiThread(new DispatchRunnable(14, activity));
				break;
			}
		}
	}
}
