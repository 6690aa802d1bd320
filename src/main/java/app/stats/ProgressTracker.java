package app.stats;

/**
 * The statistics repository slot of the database manager; kind 0 is the one built on open.
 */
public final class ProgressTracker {
    public final int kind;

    public ProgressTracker(int kind) {
        this.kind = kind;
    }
}
