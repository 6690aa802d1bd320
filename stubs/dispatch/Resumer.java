package dispatch;

import tasks.Step;

/** Stands for kotlinx.coroutines' resumeCancellableWith. */
public final class Resumer {
    private Resumer() {
    }

    public static void resumeCancellable(Step step, Object value) {
        // Resumes on the calling thread, whereas kotlinx's resumeCancellableWith may first
        // dispatch or check cancellation.
        step.resume(value);
    }
}
