package app.chart;

import app.chart2.ChartDataRepository;
import app.core.SettingsStore;
import app.share.ShareJsonBuilder;
import app.trends.PaiesqueDbManager;

/**
 * What the day-detail loader reads from: the chart repository over the database, the chart style
 * (whose laboratory thresholds iTRIMP needs) and the settings.
 */
public final class ChartDataHelper {
    /** The four load methods in the order the day detail lists them. */
    public static final int[] METHODS = {2, 4, 3, 1};

    public final ShareJsonBuilder store;
    public final ChartDataRepository chartData;
    public final SettingsStore settings;

    public ChartDataHelper(PaiesqueDbManager db, ShareJsonBuilder store, SettingsStore settings) {
        this.store = store;
        this.chartData = new ChartDataRepository(db);
        this.settings = settings;
    }

    /** NaN (no value stored) becomes null. */
    public static Double valueOrNull(double value) {
        return Double.isNaN(value) ? null : value;
    }
}
