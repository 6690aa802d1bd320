package app.analysis;

/**
 * Small holder for a MapSettingsFragment reference.
 */
public final class SessionHolder {
    /**
     * Stored as given, so it may be null; it never changes after construction.
     */
    public final MapSettingsFragment session;
    public SessionHolder(MapSettingsFragment session) { this.session = session; }
}
