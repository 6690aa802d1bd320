/*
 * Waits on a list of futures in list order and, as soon as one of them yields Boolean.TRUE,
 * schedules one ExportTask for the stored inclusive range on the shared executor and stops. If the
 * list is empty or no future yields TRUE, it only logs a warning. The run blocks the calling
 * thread while it waits.
 */
package app.analysis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.cydarel.paiesque.analysis.AnalysisActivity;

import app.log.AppLogger;
import app.concurrent.AppExecutors;

public final class AppendRangeTask implements Runnable {
    public final AnalysisActivity activity;
    public final ArrayList futures;
    public final long rangeStart;
    public final long rangeEnd;

    public AppendRangeTask(AnalysisActivity activity, ArrayList futures, long startInclusive, long endInclusive) {
        this.activity = activity;
        this.futures = futures;
        this.rangeStart = startInclusive;
        this.rangeEnd = endInclusive;
    }

    @Override
    public final void run() {
        int initialMode = AnalysisActivity.initialMode;
        List fs = this.futures;
        ArrayList f = (ArrayList) fs;
        Iterator it = f.iterator();
        while (it.hasNext()) {
            CompletableFuture future = (CompletableFuture) it.next();
            // join blocks until this future finishes, so a TRUE from a later future waits behind
            // slower earlier ones. A future that completed exceptionally makes join throw, which
            // ends run without the warning.
            Object val = future.join();
            if (Boolean.TRUE.equals(val)) {
                long start = this.rangeStart;
                long end = this.rangeEnd;
                AnalysisActivity owner = this.activity;
                AppExecutors exec = AppExecutors.getInstance();
                exec.executor.execute(new ExportTask(owner, start, end));
                // Returning here keeps it to one ExportTask per run, however many futures report
                // TRUE.
                return;
            }
        }
        // Reached only when the list is empty or every joined future gave something other than
        // TRUE.
        AppLogger.warn("AnalysisActivity", "All Health Connect writes failed; range not appended");
    }
}
