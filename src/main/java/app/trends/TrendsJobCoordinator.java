/*
 * Process-wide coordinator that tracks import, calculation and labelled working jobs, and posts a
 * `CoordinatorSnapshot` to LiveData after each change. Its mutable fields are guarded by the
 * instance monitor: each mutator updates them inside a synchronized block and then calls
 * `publishState` outside that block. `publishState` reports only the highest-priority activity.
 * Calculations and working jobs go to a single-thread executor, so they run one at a time in
 * submission order. `calcRequested` stops a second calculation from being queued while one is
 * pending.
 */
package app.trends;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import androidx.lifecycle.MutableLiveData;

import buffers.ByteBufferPool;
import calculation.TrendsCalculator;
import app.concurrent.AppExecutors;
import app.healthconnect.AppUtils;
import app.log.AppLogger;

import org.cydarel.paiesque.data.healthconnect.HcImportWorker;

public final class TrendsJobCoordinator {
    /**
     * Volatile so the double-checked locking in `getInstance` never sees a partly constructed
     * instance.
     */
    public static volatile TrendsJobCoordinator instance;
    public boolean importing;
    public boolean calculating;
    public int calcDone;
    public int calcTotal;
    public String workingLabel;
    public int workingDone;
    public int workingTotal;
    public String errorMessage;
    /**
     * Set together with `errorMessage` when a calculation or phase fails; `clearError` drops both.
     */
    public Runnable retryAction;
    /**
     * Incremented after every calculation attempt and carried in each snapshot, so observers can
     * tell when results may have changed.
     */
    public long revision;
    public final Context appContext;
    /**
     * Pending-calculation flag; `startCalculation` only queues work when this flips from false to
     * true.
     */
    public final AtomicBoolean calcRequested;
    public final ReentrantLock lock;
    public final Handler mainHandler;
    public final DataManager store;
    public final MutableLiveData<CoordinatorSnapshot> state;
    public final ExecutorService executor;
    public CoordinatorState phase;
    public String statusText;
    public String calcLabel;
    public final ByteBufferPool calcListener;
    
    public synchronized boolean isBusy() {
        // True while anything is importing, calculating, working, or waiting to calculate.
        return importing || calculating || workingLabel != null || calcRequested.get();
    }
    
    public void clearError() {
        synchronized (this) {
            retryAction = null;
            errorMessage = null;
            // Only an ERROR phase is reset, so PAUSED or WAITING survives clearing the error.
            if (phase == CoordinatorState.ERROR) {
                phase = CoordinatorState.IDLE;
            }
        }
        publishState();
    }
    
    public void setPhase(final CoordinatorState coordinatorState, final String statusText) {
        synchronized (this) {
            // Any phase change also ends the importing state.
            importing = false;
            phase = coordinatorState;
            this.statusText = ((statusText == null) ? "" : statusText);
            if (coordinatorState == CoordinatorState.ERROR) {
                errorMessage = statusText;
                // Code 6 is the retry used for phase errors, while a failed calculation uses code
                // 5.
                retryAction = new TrendsJobTask(this, 6);
            }
        }
        publishState();
    }
    
    // Publishes a snapshot of the highest-priority activity
    public void publishState() {
        // Priority order is working, calculating, importing, pending calculation, error, paused or
        // waiting, then idle. For example, a stored error behind a queued calculation still shows
        // "Calculating". `postValue` may be called from any thread, and LiveData delivers only the
        // latest of several values posted before dispatch.
        CoordinatorSnapshot coordinatorSnapshot;
        synchronized (this) {
            if (workingLabel != null) {
                coordinatorSnapshot = new CoordinatorSnapshot(CoordinatorState.WORKING, workingLabel, workingDone, workingTotal, revision);
            }
            else if (calculating) {
                coordinatorSnapshot = new CoordinatorSnapshot(CoordinatorState.CALCULATING, calcLabel, calcDone, calcTotal, revision);
            }
            else if (importing) {
                coordinatorSnapshot = new CoordinatorSnapshot(CoordinatorState.IMPORTING, statusText, 0, 0, revision);
            }
            else if (calcRequested.get()) {
                coordinatorSnapshot = new CoordinatorSnapshot(CoordinatorState.CALCULATING, "Calculating", 0, 0, revision);
            }
            else if (errorMessage != null) {
                coordinatorSnapshot = new CoordinatorSnapshot(CoordinatorState.ERROR, errorMessage + " \u00b7 tap to retry", 0, 0, revision);
            }
            else if (phase == CoordinatorState.PAUSED || phase == CoordinatorState.WAITING) {
                coordinatorSnapshot = new CoordinatorSnapshot(phase, statusText, 0, 0, revision);
            }
            else {
                coordinatorSnapshot = new CoordinatorSnapshot(CoordinatorState.IDLE, "", 0, 0, revision);
            }
        }
        state.postValue(coordinatorSnapshot);
    }
    
    public void startCalculation() {
        // A second call while a calculation is pending returns here without queuing another task.
        if (!calcRequested.compareAndSet(false, true)) {
            return;
        }
        // Publishing before submitting shows "Calculating" straight away, even while the executor
        // is still busy with earlier work.
        publishState();
        final TrendsJobTask runnable = new TrendsJobTask(this, 2);
        executor.execute(runnable);
    }
    
    public void runCalculation() {
        try {
            // A timeout or failure of the BackgroundTask lands in the catch below like any other
            // calculation error.
            final CalculationTarget target = (CalculationTarget) AppExecutors.getInstance().callWithTimeout(new BackgroundTask(0, this), 60000L, true);
            if (target == null) {
                AppLogger.debug("TrendsJobCoordinator", "No device yet, nothing to calculate");
                return;
            }
            TrendsCalculator.calculate(store, calcListener, target.index, target.label);
        }
        catch (Exception ex) {
            AppLogger.errorWithCause("TrendsJobCoordinator", "Calculation failed", (Throwable)ex);
            // Only the message and retry are stored; `publishState` shows ERROR once nothing of
            // higher priority is active.
            synchronized (this) {
                errorMessage = "Calculation failed: " + ex.getMessage();
                retryAction = new TrendsJobTask(this, 5);
            }
        }
        finally {
            // Runs on success, on failure, and on the early return for a null target, so each
            // attempt ends calculating and bumps `revision`.
            synchronized (this) {
                calculating = false;
                ++revision;
            }
            publishState();
        }
    }
    
    public TrendsJobCoordinator(final Context context) {
        // Starts with an IDLE snapshot at revision 0, so observers get a value before the first
        // publish.
        state = new MutableLiveData<>(new CoordinatorSnapshot(CoordinatorState.IDLE, "", 0, 0, 0L));
        phase = CoordinatorState.IDLE;
        statusText = "";
        calcLabel = "";
        calcListener = new ByteBufferPool(21, this);
        mainHandler = new Handler(Looper.getMainLooper());
        // A single thread makes queued calculations and working jobs run one after another.
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
        lock = new ReentrantLock(true);
        calcRequested = new AtomicBoolean(false);
        // Keeps the application context, because this singleton outlives any activity that creates
        // it.
        appContext = context.getApplicationContext();
        store = DataManager.getInstance(appContext);
    }
    
    public void requestCalculation() {
        boolean importing;
        synchronized (this) {
            importing = this.importing;
        }
        // While an import runs, only a calculation is queued; otherwise the error is cleared and
        // `TrendsJobTask` code 4 goes to the shared `AppExecutors` executor instead of this
        // coordinator's own executor.
        if (importing) {
            this.startCalculation();
            return;
        }
        this.clearError();
        AppExecutors.getInstance().executor.execute(new TrendsJobTask(this, 4));
    }
    
    public void runWorking(final String label, final Callable callable, final Consumer consumer) {
        synchronized (this) {
            // The label is set before submitting, so the snapshot published below already shows
            // WORKING with counts 0 of 0.
            workingLabel = label;
            workingTotal = (workingDone = 0);
        }
        clearError();
        executor.execute(new ActionTask(this, callable, label, consumer, 0));
        publishState();
    }
    
    public void updateWorkingProgress(final int n, final int n2, final String workingLabel) {
        synchronized (this) {
            // Updates arriving when no working job is active are ignored, and the label is
            // replaced along with the counts.
            if (this.workingLabel == null) {
                return;
            }
            this.workingLabel = workingLabel;
            workingDone = n;
            workingTotal = n2;
        }
        publishState();
    }
    
    /**
     * Retry after a failed calculation: a range still queued resumes the import, which starts the
     * calculation itself; otherwise the calculation is queued again.
     */
    public void pollImportState() {
        boolean queueEmpty;
        // Uses the same `AppUtils.class` monitor as BackgroundTask kind 0 when it edits the queue.
        synchronized (AppUtils.class) {
            queueEmpty = AppUtils.peekNextRange(appContext) == null;
        }
        if (!queueEmpty) {
            HcImportWorker.enqueue(appContext);
        } else {
            startCalculation();
        }
    }

    /**
     * Retry after an import error: the error is cleared and a new import and calculation are
     * requested.
     */
    public void tick() {
        requestCalculation();
    }

    public static TrendsJobCoordinator getInstance(final Context context) {
        // Double-checked locking: the context matters only on the first call, and later calls
        // return the existing instance.
        if (TrendsJobCoordinator.instance == null) {
            synchronized (TrendsJobCoordinator.class) {
                if (TrendsJobCoordinator.instance == null) {
                    TrendsJobCoordinator.instance = new TrendsJobCoordinator(context);
                }
            }
        }
        return TrendsJobCoordinator.instance;
    }
}
