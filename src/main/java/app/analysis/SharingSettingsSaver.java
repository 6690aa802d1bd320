/*
 * Saves the sharing preferences passed to its constructor when run. The public live-sharing flag
 * and two boolean options go to the activity's settings, and the public group name goes to the
 * application-level settings manager.
 */
package app.analysis;

import app.core.SettingsStore;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.analysis.AnalysisActivity;

public final class SharingSettingsSaver implements Runnable {
    public final AnalysisActivity activity;
    public final boolean sharingEnabled;
    public final boolean userOnly;
    public final boolean locationOnly;
    /**
     * A null name is saved as an empty string.
     */
    public final String publicGroupName;

    public SharingSettingsSaver(AnalysisActivity activity, boolean sharingEnabled, boolean userOnly,
                                boolean locationOnly, String publicGroupName) {
        this.activity        = activity;
        this.sharingEnabled  = sharingEnabled;
        this.userOnly        = userOnly;
        this.locationOnly    = locationOnly;
        this.publicGroupName = publicGroupName;
    }

    @Override
    public void run() {
        AnalysisActivity a = activity;
        a.settings.setPublicLiveSharing(sharingEnabled);
        // Both boolean writes lock the same a.settings instance, so each put excludes any other
        // code synchronizing on that object; setPublicLiveSharing above runs outside any lock.
        SettingsStore userOnlySettings = a.settings;
        synchronized (userOnlySettings) {
            userOnlySettings.putGeneralBoolean("sharing_user_only", userOnly);
        }
        SettingsStore locationOnlySettings = a.settings;
        synchronized (locationOnlySettings) {
            locationOnlySettings.putGeneralBoolean("sharing_location_only", locationOnly);
        }
        ((SettingsStore) ((PaiesqueApplication) a.getApplicationContext()).dataManager.settingsManager)
                .setStringSetting("sharing_public_group_name", publicGroupName != null ? publicGroupName : "");
    }
}
