package data;

import app.trends.DataManager;
import app.trends.PaiesqueDbManager;

/**
 * The app container as the heart-rate zone screens read it: the settings store and the health
 * database of the application's DataManager.
 */
public final class AppComponent {
    /** The app's SettingsStore. */
    public final Object settingsStore;
    /** A HealthDatabase over the app's PaiesqueDbManager. */
    public final Object healthDatabase;

    public AppComponent(DataManager dataManager) {
        this.settingsStore = dataManager.settingsManager;
        this.healthDatabase = new HealthDatabase((PaiesqueDbManager) dataManager.dbManager);
    }
}
