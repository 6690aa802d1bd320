/*
 * Wraps a tick batch as a Runnable so it can be posted to a thread or handler, and forwards it to
 * applySampleBatch on the stored controller when run; every kind value reaches that same call.
 */
package app.analysis;

import app.live.TickBatch;

/** Runnable that passes a tick batch to {@link LiveModeController#applySampleBatch}. */
public final class ActionRunnable implements Runnable {
    public final LiveModeController target;
    public final TickBatch payload;
    public final int kind;

    public ActionRunnable(LiveModeController target, TickBatch payload, int kind) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> target.applySampleBatch(payload);
            default -> target.applySampleBatch(payload);
        }
    }
}
