package buffers;

import app.callback.ResultCallback;
import app.trends.TrendsJobCoordinator;

/**
 * Shrinker-merged holder; the kind says what owner is. Kind 21: the coordinator's calculation
 * progress listener. Calculation steps report their step and text through it, and the coordinator
 * publishes them as the CALCULATING status.
 */
public final class ByteBufferPool implements ResultCallback {
    public final int kind;
    public final Object owner;

    public ByteBufferPool(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onResult(int step, String text) {
        TrendsJobCoordinator coordinator = (TrendsJobCoordinator) owner;
        synchronized (coordinator) {
            coordinator.calcDone = step;
            coordinator.calcLabel = text;
        }
        coordinator.publishState();
    }

    @Override
    public void onRangeResult(int done, int total, String text) {
        TrendsJobCoordinator coordinator = (TrendsJobCoordinator) owner;
        synchronized (coordinator) {
            coordinator.calcDone = done;
            coordinator.calcTotal = total;
            coordinator.calcLabel = text;
        }
        coordinator.publishState();
    }

    @Override
    public void onError(String message) {
        TrendsJobCoordinator coordinator = (TrendsJobCoordinator) owner;
        synchronized (coordinator) {
            coordinator.errorMessage = message;
        }
        coordinator.publishState();
    }
}
