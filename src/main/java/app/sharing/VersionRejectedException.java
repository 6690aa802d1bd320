package app.sharing;

import java.io.IOException;

/** The sharing server refused this app version (error code protocol_missing or protocol_too_old). */
public final class VersionRejectedException extends IOException {
    public VersionRejectedException(String message) {
        super(message);
    }
}
