package app.analysis;

/**
 * Host of a MapSettingsFragment: receives the online/offline choice made in the dialog.
 */
public interface MapSettingsListener {
    void applyOfflineMode(boolean offline);
}
