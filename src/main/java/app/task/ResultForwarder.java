package app.task;

import app.device.TripleStringListener;
import app.notify.Notifier;

/**
 * Hands an uploader's (id, url, error) result on to a Notifier as (url, error) (kind 11, the
 * solo live upload of the recording service).
 */
public final class ResultForwarder implements TripleStringListener {
    public final int kind;
    public final Notifier target;

    public ResultForwarder(int kind, Notifier target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onEvent(String id, String url, String error) {
        target.complete(url, error);
    }
}
