package app.log;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cydarel.paiesque.R;

import app.core.LoadResult;

import progress.ProgressTracker;

import render.MultiTypeHandler;

import w3.b_2;
import w3.c0_2;
import w3.c_2;
import w3.e_2;
import w3.g1_2;
import w3.j0_2;

/**
 * Displays LogEntry rows. Both the item count and binding read the current list held by the
 * differ, so they always agree.
 */
public final class LogAdapter extends j0_2 {
    public final e_2 differ;

    public LogAdapter() {
        super();
        ProgressTracker callback = new ProgressTracker(0);
        c0_2 listListener = new c0_2(this);
        Object mainThreadExecutor = e_2.h;
        MultiTypeHandler updateCallback = new MultiTypeHandler(9, this);
        // Lazily create the shared background executor used for diffing
        synchronized (b_2.a) {
            if (b_2.b == null) {
                // At most two threads. Every later adapter reuses this pool.
                b_2.b = Executors.newFixedThreadPool(2);
            }
        }
        ExecutorService executorService = b_2.b;
        this.differ = new e_2(updateCallback, new LoadResult(executorService, 25, callback));
        this.differ.d.add(listListener);
    }

    @Override
    public final int a() {
        return this.differ.f.size();
    }

    @Override
    public final void d(g1_2 holder, int position) {
        String formattedTime;
        LogEntryViewHolder entryHolder = (LogEntryViewHolder) holder;
        LogEntry entry = (LogEntry) this.differ.f.get(position);
        // Shows the time only. Exported text adds an MM-dd prefix.
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        long timeOffset = entry.timestamp;
        formattedTime = timeFormat.format(new Date(timeOffset));
        entryHolder.timestampView.setText(formattedTime);
        entryHolder.levelView.setText(entry.level.name());
        entryHolder.tagView.setText(entry.tag);
        entryHolder.messageView.setText(entry.message);
    }

    @Override
    public final g1_2 e(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log_entry, parent, false);
        return new LogEntryViewHolder(inflatedView);
    }

    public final void submitList(ArrayList newList) {
        int generation;
        ArrayList oldList;
        e_2 differ = this.differ;
        MultiTypeHandler updateCallback = differ.a;
        // The counter is bumped before the identity check, so even a submit that does nothing
        // advances it.
        differ.g = (differ.g + 1);
        generation = differ.g;
        oldList = differ.e;
        // Same instance means there is nothing to diff. Callers must pass a fresh list and not
        // mutate the previous one, because in-place changes would never be shown.
        if (newList == oldList) {
            return;
        }
        ArrayList currentList = differ.e;
        // The first list is applied synchronously and reported as the whole range 0 to size.
        if (currentList == null) {
            differ.e = newList;
            differ.f = Collections.unmodifiableList(newList);
            updateCallback.changeRange(0, newList.size());
            differ.a();
        } else {
            // Later lists are compared on the background pool. The counter value taken above
            // travels with the task.
            Executor executor = (Executor) differ.b.executor;
            executor.execute(new c_2(differ, currentList, newList, generation));
        }
    }
}
