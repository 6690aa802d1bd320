/*
 * Turns incoming live heart-rate samples into TickBatch updates for a LiveModeController.
 * submitSamples queues work on a single-thread executor, where LiveTickTask filters samples by
 * session and time and feeds a LoadCalculator built from the current settings. The resulting batch
 * is posted to the main thread. pending, lastTimestamp, pipeline and seeded are shared with
 * LiveTickTask and changed on that worker thread, while the generation counter and timestamp let
 * stale tasks exit early.
 */
package app.analysis;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.SettingsStore;
import intensity.TrimpCalculator;
import app.live.TickBatch;
import app.trends.NamedThreadFactory;

public final class LiveTickController {
    public final ArrayList<HeartRateSample> pending = new ArrayList<HeartRateSample>();
    public long lastTimestamp = 0;
    public LoadCalculator pipeline;
    /**
     * Reads the resting and maximum heart rate, TRIMP method, ascent thresholds and distance
     * settings at call time, and passes them with a fixed 15000 ms value to a new LoadCalculator.
     */
    public final LoadCalculator createPipeline() {
        SettingsStore settings = this.host;
        TrimpCalculator trimpCalc = new TrimpCalculator(
                settings.getRestingHeartRateSetting(), settings.getHrMax(), settings);
        return new LoadCalculator(trimpCalc,
                settings.getChartTrimpMethod(),
                settings.getAscentBaroThreshold(),
                settings.getAscentGpsThreshold(),
                settings.isConservativeAscent(),
                settings.getDistanceStepMeters(),
                settings.getDistanceMinIntervalSec(),
                15000L);
    }
    public final ExecutorService executor;
    public final SettingsStore host;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by each submitSamples call. A task whose captured generation no longer matches
     * gives up, so only the newest submission is processed.
     */
    public final AtomicInteger generation = new AtomicInteger(0);
    /**
     * Used as the session id: tasks compare it with their captured value and keep only samples
     * whose userId equals it. It is -1 until assigned.
     */
    public long timestamp = -1;
    public long tickIntervalMs = 5000;

    public volatile TickBatch currentTicks;
    public volatile LiveModeController tickListener;
    /**
     * False until a first batch is built; that first batch is flagged as the seed.
     */
    public boolean seeded = false;

    public LiveTickController(SettingsStore host) {
        this.host = host;
        host.getChartTrimpMethod();
        this.pipeline = createPipeline();
        // At most one worker thread, created on demand and released after 60 s idle. The queue is
        // unbounded, so tasks run one at a time in submission order.
        this.executor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(1));
    }

    public final void produceTicks(ArrayList<HeartRateSample> snapshot, long sessionId, int myGen) {
        // A stale call exits if a newer submission or a session change has happened since its task
        // was created.
        if (myGen != generation.get() || sessionId != timestamp) return;

        int totalSamples = snapshot.size();
        ArrayList<HeartRateSample> newSamples = new ArrayList<HeartRateSample>(totalSamples);
        for (HeartRateSample s : snapshot) {
            if (s.userId == sessionId) {
                // Only samples strictly newer than the last accepted one are taken, and
                // lastTimestamp <= 0 accepts any sample. For example, with last = 1000 and samples
                // at 900, 1000 and 1200, only 1200 is kept.
                if (s.timestamp > lastTimestamp || lastTimestamp <= 0) {
                    newSamples.add(s);
                    lastTimestamp = s.timestamp;
                    pending.add(s);
                    pipeline.addSample(s);
                }
            }
        }

        // Skip the tick when nothing new arrived and a batch already exists
        if (newSamples.isEmpty() && currentTicks != null) return;
        if (pending.isEmpty()) return;

        long oldestTimestamp = pending.get(0).timestamp;
        long newestTimestamp = pending.get(pending.size() - 1).timestamp;

        SessionSummary ll = pipeline.summarize();

        long createdAt = System.currentTimeMillis();

        // The batch carries only the new samples, but its summary covers everything fed to the
        // pipeline since the last reset.
        TickBatch batch = new TickBatch(newSamples, ll, !seeded);
        seeded = true;
        currentTicks = batch;

        // The listener is read once into a local, so a concurrent change cannot swap it between
        // the null check and the post.
        LiveModeController listener = tickListener;
        if (listener != null) {
            handler.post(new ActionRunnable(listener, batch, 0));
        }
    }

    /**
     * The list is copied so the caller can keep changing its own. The current session id and a new
     * generation are captured and passed to a LiveTickTask built with the reseeding constructor,
     * which rebuilds pending state from the whole snapshot.
     */
    public final void submitSamples(ArrayList<HeartRateSample> snapshot) {
        if (snapshot.isEmpty()) return;
        final ArrayList<HeartRateSample> snap = new ArrayList<HeartRateSample>(snapshot);
        final long ts = timestamp;
        final int myGen = generation.incrementAndGet();
        executor.execute(new LiveTickTask(this, myGen, ts, snap));
    }

}
