/*
 * Plain holder of public mutable fields with no methods or checks; code that holds an instance
 * reads and writes them directly.
 */
package app.trends;

import app.share.ShareJsonBuilder;
import app.share.HealthMetricsStore;
import se.RhrBounds;

public final class DeviceSyncSettings {
    public int lowMinutes;
    public int moderateMinutes;
    public int highMinutes;
    public RhrBounds deviceInfo;
    public int attempts;
    public int lastSyncDay;
    public ShareJsonBuilder syncStatus;
    public HealthMetricsStore trimpRepository;
}
