package repository;

import android.database.sqlite.SQLiteDatabase;

/**
 * A store of daily metric rows (daily_rhr, daily_hrv, ...) on the app database; the recovery
 * trend pass reads and updates its rows through database. HealthMetricsStore is the one kind.
 */
public abstract class DailyMetricRepository {
    public final SQLiteDatabase database;

    protected DailyMetricRepository(SQLiteDatabase database) {
        this.database = database;
    }
}
