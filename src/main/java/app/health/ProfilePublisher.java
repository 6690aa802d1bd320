package app.health;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, per server, the profile (name and identity) last published there, so an unchanged
 * profile is not sent again. Cleared when the name or the identity phrase changes.
 */
public final class ProfilePublisher {
    public static final ConcurrentHashMap<String, String> lastPublished = new ConcurrentHashMap<>();

    private ProfilePublisher() {
    }
}
