/*
 * Caches the four TextViews of one inflated log row so that LogAdapter can fill them on each bind
 * without looking them up again.
 */
package app.log;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.cydarel.paiesque.R;

public final class LogEntryViewHolder extends RecyclerView.ViewHolder {

    public final TextView levelView;
    public final TextView messageView;
    public final TextView tagView;
    public final TextView timestampView;

    /**
     * The view must come from a layout with timestamp, level, tag and message ids; otherwise
     * findViewById returns null and binding fails.
     */
    public LogEntryViewHolder(View view) {
        super(view);
        this.timestampView = (TextView) view.findViewById(R.id.timestamp);
        this.levelView = (TextView) view.findViewById(R.id.level);
        this.tagView = (TextView) view.findViewById(R.id.tag);
        this.messageView = (TextView) view.findViewById(R.id.message);
    }
}
