package app.tracking;

/**
 * One entry of the per-user map AnalysisActivity.applyOfflineMode builds from shared_devices (kind
 * 0: a user's last known location row). The row's values are read, but the entry keeps none of
 * them.
 */
public final class ProgressTracker {
    public final int kind;

    public ProgressTracker(int kind) {
        this.kind = kind;
    }
}
