package app.dispatch;

/**
 * The scan screen's inactivity timeout (kind 0, owner a ScanCaptureController): the activity
 * finishes when the inactivity timer runs out.
 */
public final class ChartListener implements Runnable {
    public final ScanCaptureController owner;
    public final int kind;

    public ChartListener(ScanCaptureController owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        owner.activity.finish();
    }
}
