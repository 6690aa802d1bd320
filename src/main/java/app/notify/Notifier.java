package app.notify;

import app.device.TripleStringListener;
import app.log.AppLogger;

/**
 * Result of a public live upload started by the recording service (kind 4). Nothing waits for
 * it on screen, so the outcome goes to the log, with the upload type ("live" ...) it belongs to.
 */
public final class Notifier implements TripleStringListener {
    public final int kind;
    public final Object owner;
    public final String type;

    public Notifier(Object owner, int kind, String type) {
        this.kind = kind;
        this.owner = owner;
        this.type = type;
    }

    /** url is the share link on success; error the reason otherwise. */
    public void complete(String url, String error) {
        if (error != null) {
            AppLogger.warn("PublicShareRouter", type + " upload failed: " + error);
        } else {
            AppLogger.debug("PublicShareRouter", type + " upload done: " + url);
        }
    }

    @Override
    public void onEvent(String id, String url, String error) {
        complete(url, error);
    }
}
