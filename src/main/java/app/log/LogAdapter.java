/*
 * Shows the log buffer in a RecyclerView. Callers hand it a new list of LogEntry objects, and an
 * AsyncListDiffer compares it with the displayed list on a shared background pool. The differ then
 * pushes the resulting inserts, removals and moves to this adapter, and each row is bound from the
 * differ's current list into a LogEntryViewHolder.
 */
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

import androidx.recyclerview.widget.AdapterListUpdateCallback;
import androidx.recyclerview.widget.AsyncDifferConfig;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.RecyclerView;

import org.cydarel.paiesque.R;

import progress.ProgressTracker;

public final class LogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Owns the displayed list. getItemCount and onBindViewHolder both read its current list, so
     * they always agree with the last applied diff.
     */
    public final AsyncListDiffer differ;
    /**
     * One pool of two threads, shared by every adapter instance, created on first construction and
     * never shut down here.
     */
    public static ExecutorService diffExecutor;

    public LogAdapter() {
        super();
        // ProgressTracker(0) serves as the item callback that decides, during diffing, which
        // entries are the same item and have the same contents.
        ProgressTracker callback = new ProgressTracker(0);
        AdapterListUpdateCallback updateCallback = new AdapterListUpdateCallback(this);
        // Lazily create the shared background executor used for diffing
        synchronized (LogAdapter.class) {
            // The class lock makes the null check and the creation atomic, so two adapters built
            // at once on different threads cannot create two pools.
            if (diffExecutor == null) {
                diffExecutor = Executors.newFixedThreadPool(2);
            }
        }
        ExecutorService executorService = diffExecutor;
        this.differ = new AsyncListDiffer(updateCallback, new AsyncDifferConfig.Builder(callback).setBackgroundThreadExecutor(executorService).build());
    }

    @Override
    public final int getItemCount() {
        return this.differ.getCurrentList().size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String formattedTime;
        LogEntryViewHolder entryHolder = (LogEntryViewHolder) holder;
        LogEntry entry = (LogEntry) this.differ.getCurrentList().get(position);
        // A new formatter per bind, showing time of day only, unlike the month-day format used for
        // export in AppLogger.formatEntries.
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        long timeOffset = entry.timestamp;
        formattedTime = timeFormat.format(new Date(timeOffset));
        entryHolder.timestampView.setText(formattedTime);
        entryHolder.levelView.setText(entry.level.name());
        entryHolder.tagView.setText(entry.tag);
        entryHolder.messageView.setText(entry.message);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because the RecyclerView attaches the row itself.
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log_entry, parent, false);
        return new LogEntryViewHolder(inflatedView);
    }

    public final void submitList(ArrayList newList) {
        // Same instance means there is nothing to diff. Callers must pass a fresh list and not
        // mutate the previous one, because in-place changes would never be shown. The first list
        // is applied at once; later lists are compared on the background pool.
        this.differ.submitList(newList);
    }
}
