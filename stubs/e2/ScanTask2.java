// Stands for Media3's PlayerMessage (target, type, payload, markAsProcessed), as the
// message-delivery kind of app.runnables.DispatchRunnable reads it.
package e2;

public final class ScanTask2 {
    public final MessageTarget target;
    public final int type;
    public final Object payload;
    public boolean processed;

    public ScanTask2(MessageTarget target, int type, Object payload) {
        this.target = target;
        this.type = type;
        this.payload = payload;
    }

    public synchronized void markProcessed(boolean processed) {
        this.processed = processed;
        notifyAll();
    }
}
