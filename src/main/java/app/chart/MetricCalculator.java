/*
 * Holds the profile database manager, a ChartDataRepository built over that same manager, a JSON
 * builder and a settings store, and offers positiveOrNull to turn unusable doubles into null.
 */
package app.chart;

import app.chart2.ChartDataRepository;
import app.core.SettingsStore;
import app.share.ShareJsonBuilder;
import app.trends.PaiesqueDbManager;

public final class MetricCalculator {

    public static final int[] priorityOrder = {2, 3, 1, 4};

    public final PaiesqueDbManager profile;
    public final ChartDataRepository engine;
    public final ShareJsonBuilder store;
    public final SettingsStore clock;

    public MetricCalculator(PaiesqueDbManager profileSettings,
                            ShareJsonBuilder store,
                            SettingsStore clock) {
        this.profile = profileSettings;
        this.engine = new ChartDataRepository(profileSettings);
        this.store = store;
        this.clock = clock;
    }

    /**
     * Returns the value if it is finite and positive, else {@code null}.
     */
    public static Double positiveOrNull(double value) {
        // NaN, either infinity, 0 and -3 all give null; 72.5 is boxed and returned.
        return Double.isFinite(value) && value > 0 ? value : null;
    }
}
