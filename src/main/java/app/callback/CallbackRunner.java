package app.callback;

import app.device.TripleStringListener;
import app.log.AppLogger;

/**
 * Result callback of an upload started without a screen waiting for it (kind 4: the "live
 * ended" upload at the end of a recording). The outcome is only logged.
 */
public final class CallbackRunner implements TripleStringListener {
    public final int kind;

    public CallbackRunner(int kind) {
        this.kind = kind;
    }

    @Override
    public void onEvent(String id, String url, String error) {
        if (error != null) {
            AppLogger.warn("PublicShareRouter", "Upload failed: " + error);
        } else {
            AppLogger.debug("PublicShareRouter", "Upload done: " + url);
        }
    }
}
