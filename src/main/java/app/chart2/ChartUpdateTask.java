/*
 * Carries the result of one background load back into a ChartController and triggers the redraw.
 * The constructor only stores references, with no copying. run first checks that its request id is
 * still the controller's latest and otherwise does nothing. It then copies every list, map and
 * flag into the controller, sets a default window if none exists, and redraws with a viewport
 * reset. Finally it passes offsetX and offsetY to the host activity's refresh timer and day-detail
 * view.
 */
package app.chart2;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;

import org.cydarel.paiesque.MainActivity;

import app.background.MainActivityCallbacks;
import app.chart.DayDetailView;
import app.util.StringJoiner;

public final class ChartUpdateTask implements Runnable {
    public final int requestId;
    public final ArrayList trimpData;
    /**
     * Stored into controller.allDates, not controller.visibleDates.
     */
    public final ArrayList visibleDates;
    public final HashMap trimpSeries;
    public final ArrayList scoreData;
    public final ArrayList timeData;
    public final HashMap scoreSeries;
    public final HashMap timeSeries;
    public final HashMap rollingSeries;
    public final ArrayList markerData;
    public final boolean showLabels;
    public final boolean showTrend;
    public final double[] zoneBounds;
    /**
     * offsetX and offsetY go to the refresh timer's rangeStart and rangeEnd and to the day-detail
     * view's loadedKey and dayOffset.
     */
    public final int offsetX;
    public final int offsetY;
    public final ChartController controller;

    public ChartUpdateTask(ChartController controller, int requestId, ArrayList trimpData,
                    ArrayList visibleDates, HashMap trimpSeries, HashMap scoreSeries,
                    HashMap timeSeries, ArrayList scoreData, ArrayList timeData,
                    HashMap rollingSeries, ArrayList markerData, boolean showLabels,
                    boolean showTrend, double[] zoneBounds, int offsetX, int offsetY) {
        this.controller = controller;
        this.requestId = requestId;
        this.trimpData = trimpData;
        this.visibleDates = visibleDates;
        this.trimpSeries = trimpSeries;
        this.scoreSeries = scoreSeries;
        this.timeSeries = timeSeries;
        this.scoreData = scoreData;
        this.timeData = timeData;
        this.rollingSeries = rollingSeries;
        this.markerData = markerData;
        this.showLabels = showLabels;
        this.showTrend = showTrend;
        this.zoneBounds = zoneBounds;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public final void run() {
        ChartController controller = this.controller;

        // Results of a superseded request are dropped.
        if (this.requestId != controller.requestCounter.get()) {
            return;
        }
        controller.trimpData = this.trimpData;
        controller.allDates = this.visibleDates;
        controller.trimpSeries = this.trimpSeries;
        controller.scoreSeries = this.scoreSeries;
        controller.timeSeries = this.timeSeries;
        controller.scoreData = this.scoreData;
        controller.timeData = this.timeData;
        controller.rollingSeries = this.rollingSeries;
        controller.markerData = this.markerData;
        controller.showLabels = this.showLabels;
        controller.showTrend = this.showTrend;
        controller.zoneBounds = this.zoneBounds;
        // A window is only created when neither bound is set, so a window the user has already
        // moved survives reloads. visibleEnd becomes the date StringJoiner.getFromEnd(1, allDates)
        // returns, and visibleStart lies visibleDays minus 1 days earlier, e.g. 27 days for 28, so
        // the inclusive window spans visibleDays days.
        if (controller.visibleStart == null && controller.visibleEnd == null && !this.visibleDates.isEmpty()) {
            LocalDate latestDate = (LocalDate) StringJoiner.getFromEnd(1, controller.allDates);
            controller.visibleStart = latestDate.minusDays(controller.visibleDays - 1);
            controller.visibleEnd = latestDate;
        }
        // The redraw uses the newly copied fields and resets the viewport for every applied load.
        controller.updateChartView(true, true);
        MainActivityCallbacks mainActivityCallbacks = controller.host;
        // Without a host the chart still updates, but the timer and day-detail view are left
        // alone.
        if (mainActivityCallbacks != null) {
            MainActivity mainActivity = mainActivityCallbacks.activity;
            mainActivity.refreshTimer.rangeStart = this.offsetX;
            mainActivity.refreshTimer.rangeEnd = this.offsetY;
            mainActivity.refreshTimer.ready = true;
            mainActivity.refreshTimer.refresh();
            DayDetailView dayDetailView = mainActivity.statsHelper;
            int i = this.offsetX;
            int i2 = this.offsetY;
            dayDetailView.loadedKey = i;
            dayDetailView.dayOffset = i2;
            // Days are reloaded only while the data loader exists and is showing.
            if (dayDetailView.dataLoader != null && dayDetailView.dataLoader.isShowing()) {
                dayDetailView.loadDays(dayDetailView.days);
            }
        }
    }
}
