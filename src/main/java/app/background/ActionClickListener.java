/*
 * Runs one of three main-screen click actions picked by mode: 0 toggles the legend panel, 1
 * enlarges chart text, and any other value shrinks it. The legend toggle flips the activity's
 * legendExpanded flag, shows or hides contentLayout, swaps the header arrow and rebuilds the
 * legend only when it opens. The text actions move the chart controller's textSizeFactor within
 * 0.5 to 2.0, save it to preferences and redraw the chart.
 */
package app.background;

import android.view.View;

import app.chart2.ChartController;
import app.log.AppLogger;

import org.cydarel.paiesque.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public ActionClickListener(MainActivity mainActivity, int index) {
        this.mode = index;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0: {
                int[] menuItemIds = MainActivity.menuItemIds;
                MainActivity activity = this.activity;
                AppLogger.debug("MainActivity",
                        "toggleLegend - before: isExpanded=" + activity.legendExpanded + ", container visibility="
                        + activity.statusLine.getVisibility());
                boolean wasExpanded = activity.legendExpanded;
                activity.legendExpanded = !wasExpanded;
                // 8 is View.GONE and 0 is View.VISIBLE; the choice uses the state from before the
                // flip, so a legend that was open gets hidden.
                activity.contentLayout.setVisibility(wasExpanded ? 8 : 0);
                activity.statusText.setText(activity.legendExpanded ? "\u25b2 LEGEND & INTERPRETATION" : "\u25bc LEGEND & INTERPRETATION");
                AppLogger.debug("MainActivity",
                        "toggleLegend - after: isExpanded=" + activity.legendExpanded + ", container visibility="
                        + activity.statusLine.getVisibility());
                if (activity.legendExpanded) {
                    // Only a toggle that opens the legend refreshes it, so collapsing skips the
                    // rebuild.
                    activity.refreshLegend();
                }
                break;
            }
            case 1: {
                ChartController chart = this.activity.chartView;
                // Steps by 0.1 and caps at 2.0: a factor of 1.95 gives min(2.0, 2.05) = 2.0.
                chart.textSizeFactor = Math.min(2.0f, chart.textSizeFactor + 0.1f);
                // apply() stores the factor without blocking the click; the redraw below uses the
                // in-memory value.
                chart.prefs.edit().putFloat("text_size_factor", chart.textSizeFactor).apply();
                chart.updateChartView(false, false);
                break;
            }
            default: {
                ChartController chart = this.activity.chartView;
                // Floors at 0.5: a factor of 0.55 gives max(0.5, 0.45) = 0.5.
                chart.textSizeFactor = Math.max(0.5f, chart.textSizeFactor - 0.1f);
                chart.prefs.edit().putFloat("text_size_factor", chart.textSizeFactor).apply();
                chart.updateChartView(false, false);
                break;
            }
        }
    }
}
