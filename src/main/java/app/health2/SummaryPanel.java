/*
 * Owns the health summary panel. The constructor places an ExpandableList in the container,
 * restores the open state saved under "summary_open", and hooks a SummaryToggleListener onto the
 * toggle. That listener sets open, shows or hides the container, saves the state and calls
 * refresh. refresh starts a ChartTask on the background executor only when the panel is both open
 * and ready.
 */
package app.health2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;

import app.background.ActivityActionTask;
import app.chat.ChatSyncManager;
import app.concurrent.AppExecutors;

public final class SummaryPanel {

    public boolean ready;
    public int rangeStart;
    public int rangeEnd;
    /** Serial of the most recently started refresh. */
    public int requestCount;
    public final Activity activity;
    public final ViewGroup container;
    public final ChatSyncManager store;
    public final ActivityActionTask settings;
    public final SharedPreferences prefs;
    public final ExpandableList chartView;
    public boolean open;

    public SummaryPanel(Activity activity, MaterialButton toggle, ViewGroup container,
                 ChatSyncManager store, ActivityActionTask settings) {
        this.activity = activity;
        this.container = container;
        this.store = store;
        this.settings = settings;
        this.prefs = activity.getSharedPreferences("chart_prefs", Context.MODE_PRIVATE);
        this.chartView = new ExpandableList(activity);

        container.addView(chartView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        open = prefs.getBoolean("summary_open", false);
        container.setVisibility(open ? View.VISIBLE : View.GONE);
        toggle.setCheckable(true);
        // The check state is set before the listener is attached, so restoring it does not trigger
        // a save or a refresh.
        toggle.setChecked(open);
        SummaryToggleListener toggleListener = new SummaryToggleListener(this);
        toggle.addOnCheckedChangeListener(toggleListener);
    }

    /** Starts a background refresh of the chart for the current range when open and ready. */
    public final void refresh() {
        if (!open || !ready) return;
        // Each start takes the next serial, so a later refresh always carries a higher number than
        // any earlier one. The range is copied into locals so the task gets the values as of this
        // call.
        final int config = ++requestCount;
        final int start = rangeStart;
        final int end = rangeEnd;
        AppExecutors.getInstance().background.execute(new ChartTask(this, start, end, config, 0));
    }
}
