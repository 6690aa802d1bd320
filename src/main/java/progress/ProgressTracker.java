package progress;

import androidx.recyclerview.widget.DiffUtil;

import app.log.LogEntry;

/**
 * Item comparison for the list differs. Kind 0 compares log rows: a row is the same item only as
 * the same LogEntry object, and its contents are the same when time, tag and message match.
 */
public final class ProgressTracker extends DiffUtil.ItemCallback {
    public final int kind;

    public ProgressTracker(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean areItemsTheSame(Object oldItem, Object newItem) {
        return ((LogEntry) oldItem).equals((LogEntry) newItem);
    }

    @Override
    public boolean areContentsTheSame(Object oldItem, Object newItem) {
        LogEntry oldEntry = (LogEntry) oldItem;
        LogEntry newEntry = (LogEntry) newItem;
        return oldEntry.timestamp == newEntry.timestamp
                && oldEntry.tag.equals(newEntry.tag)
                && oldEntry.message.equals(newEntry.message);
    }
}
