/*
 * Worker-thread job for LiveTickController, in two forms chosen by constructor. The (controller,
 * gen, ts, snapshot) form reseeds the controller from a full snapshot. The (controller, snapshot,
 * ts, gen) form appends new samples through produceTicks. Both check generation and session id so
 * outdated jobs do nothing, and both post their result or error to the listener through the
 * controller's main-thread handler.
 */
package app.analysis;

import app.live.TickBatch;
import app.log.AppLogger;

import java.util.ArrayList;

public final class LiveTickTask implements Runnable {
    /**
     * 0 means reseed and 1 means incremental tick; the value is fixed by the constructor that was
     * used.
     */
    public final int mode;
    public final LiveTickController controller;
    public final int gen;
    public final long ts;
    public final ArrayList<HeartRateSample> snapshot;

    public LiveTickTask(LiveTickController controller, int gen, long ts, ArrayList<HeartRateSample> snapshot) {
        this.mode = 0;
        this.controller = controller;
        this.gen = gen;
        this.ts = ts;
        this.snapshot = snapshot;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                try {
                    // Bails out if a newer submission or another session has come in since this
                    // job was queued.
                    if (this.gen != this.controller.generation.get() || this.ts != this.controller.timestamp) return;

                    // State is cleared before the replay, so the seed reflects only this snapshot.
                    this.controller.pending.clear();
                    this.controller.lastTimestamp = 0;
                    this.controller.pipeline.reset();
                    for (HeartRateSample s : this.snapshot) {
                        if (s.userId != this.ts) continue;
                        // This is the same newer-than-last rule as produceTicks. After the first
                        // accepted sample, repeated or earlier timestamps are dropped.
                        if (s.timestamp <= this.controller.lastTimestamp && this.controller.lastTimestamp > 0) continue;
                        this.controller.pending.add(s);
                        this.controller.lastTimestamp = s.timestamp;
                        this.controller.pipeline.addSample(s);
                    }
                    if (!this.controller.pending.isEmpty()) {
                        SessionSummary seedLl = this.controller.pipeline.summarize();
                        long seedStart = this.controller.pending.get(0).timestamp;
                        long seedEnd = this.controller.pending.get(this.controller.pending.size() - 1).timestamp;
                        // The batch gets a copy of pending, so later appends to pending do not
                        // change the list already delivered.
                        ArrayList<HeartRateSample> seedSamples = new ArrayList<HeartRateSample>(this.controller.pending);
                        long createdAt = System.currentTimeMillis();
                        // Always flagged as a seed batch, whatever seeded held before.
                        TickBatch batch = new TickBatch(seedSamples, seedLl, true);
                        this.controller.seeded = true;
                        this.controller.currentTicks = batch;
                        LiveModeController listener = this.controller.tickListener;
                        if (listener != null) {
                            this.controller.handler.post(new ActionRunnable(listener, batch, 2));
                        }
                    }
                } catch (Exception e) {
                    // The error is logged and passed to the listener, so it never escapes run() on
                    // the executor thread.
                    AppLogger.error("LiveTickController", "Seed failed", e);
                    LiveModeController listener = this.controller.tickListener;
                    if (listener != null) {
                        this.controller.handler.post(new TickErrorTask(listener, e, 1));
                    }
                }
                return;
            default:
                try {
                    this.controller.produceTicks(this.snapshot, this.ts, this.gen);
                } catch (Exception e) {
                    AppLogger.error("LiveTickController", "Tick production failed", e);
                    LiveModeController listener = this.controller.tickListener;
                    if (listener != null) {
                        this.controller.handler.post(new TickErrorTask(listener, e, 0));
                    }
                }
                return;
        }
    }

    /**
     * Incremental constructor. Its different argument order is what selects mode 1.
     */
    public LiveTickTask(LiveTickController controller, ArrayList<HeartRateSample> snapshot, long ts, int gen) {
        this.mode = 1;
        this.controller = controller;
        this.snapshot = snapshot;
        this.ts = ts;
        this.gen = gen;
    }
}
