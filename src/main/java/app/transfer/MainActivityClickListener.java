/*
 * Handles the main screen's buttons, choosing behaviour by the action code given at construction.
 * Action 0 expands or collapses the legend, building it only when it opens. Action 1 reads the
 * current device's date range and the stored chart settings, clamps the end date and duration into
 * that range, and shows the date-range dialog with them as arguments. Action 2 saves the chart's
 * last SVG on a background thread, action 3 zooms in and any other code zooms out. All state read
 * or changed lives on the MainActivity passed in.
 */
package app.transfer;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.E_2;

import app.daterange.DateRangeDialog;
import app.data.ChartSettings;
import callbacks.CallbackMessageTask;
import chart.BackgroundTask;
import app.log.AppLogger;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.cydarel.paiesque.MainActivity;

public final class MainActivityClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                int defaultIndex = MainActivity.DEFAULT_INDEX;
                // Visibility is logged both before and after the change so the toggle can be
                // traced.
                AppLogger.info("MainActivity", "toggleLegend - before: isExpanded=" + activity.legendExpanded + ", container visibility=" + activity.legendContainer.getVisibility());

                activity.legendExpanded = !activity.legendExpanded;
                activity.legendContainer.setVisibility(activity.legendExpanded ? View.VISIBLE : View.GONE);
                activity.legendToggle.setText(activity.legendExpanded ? "▲ LEGEND & INTERPRETATION" : "▼ LEGEND & INTERPRETATION");

                AppLogger.info("MainActivity", "toggleLegend - after: isExpanded=" + activity.legendExpanded + ", container visibility=" + activity.legendContainer.getVisibility());

                // The legend is built only on expand, so collapsing never rebuilds it.
                if (activity.legendExpanded) {
                    activity.buildLegend();
                }
                return;
            case 1:
                int defaultIndex2 = MainActivity.DEFAULT_INDEX;
                AppLogger.info("MainActivity", "showDateRangeDialog: called");

                // Get min and max dates for the current device
                int deviceId = activity.getDeviceIdForCurrentDevice();
                // A null result means no range exists for this device, and the dialog is not
                // shown. Otherwise index 0 is the earliest date and index 1 the latest, in the int
                // form that parseDate accepts.
                int[] dateRange = activity.appComponents.dataRepository.getDateRange(deviceId);
                if (dateRange == null) {
                    AppLogger.warn("MainActivity", "showDateRangeDialog: No date range available");
                    Toast.makeText(activity, "No data available for date range", Toast.LENGTH_SHORT).show();
                    return;
                }

                int minDate = dateRange[0];
                int maxDate = dateRange[1];
                AppLogger.info("MainActivity", "showDateRangeDialog: deviceId=" + deviceId + ", minDate=" + minDate + ", maxDate=" + maxDate);

                // Get current settings
                ChartSettings settings = activity.settingsController.getSettings();
                int currentEndDate = settings.endDate;
                int currentDuration = settings.duration;
                AppLogger.info("MainActivity", "showDateRangeDialog: current settings - endDate=" + currentEndDate + ", duration=" + currentDuration);

                // Validate and fix defaults
                if (currentEndDate != 0 && (currentEndDate < minDate || currentEndDate > maxDate)) {
                    AppLogger.info("MainActivity", "showDateRangeDialog: currentEndDate invalid, resetting to maxDate");
                    currentEndDate = maxDate;
                }

                LocalDate minLocalDate = MainActivity.parseDate(minDate);
                LocalDate maxLocalDate = MainActivity.parseDate(maxDate);
                // Inclusive day count of the data span: dates ten days apart give 11. A stored
                // duration below 1 or above that limit becomes 30 and is then capped at the limit,
                // so a limit of 11 opens the dialog with 11 and a limit of 90 opens it with 30.
                int maxDuration = (int) ChronoUnit.DAYS.between(minLocalDate, maxLocalDate) + 1;
                if (currentDuration < 1 || currentDuration > maxDuration) {
                    AppLogger.info("MainActivity", "showDateRangeDialog: currentDuration invalid, setting to 30");
                    currentDuration = 30;
                    if (currentDuration > maxDuration) {
                        currentDuration = maxDuration;
                    }
                }

                // Show dialog
                DateRangeDialog dialog = new DateRangeDialog();
                // The four clamped ints reach the dialog in this Bundle under these keys. The
                // dialog is then added through a_2, built on host.g, with the tag
                // "DateRangeDialog".
                Bundle args = new Bundle();
                args.putInt("minDate", minDate);
                args.putInt("maxDate", maxDate);
                args.putInt("currentEndDate", currentEndDate);
                args.putInt("currentDuration", currentDuration);
                dialog.A(args);
                androidx.fragment.app.r_2 host = (androidx.fragment.app.r_2) activity.s.d;
                dialog.f0 = false;
                dialog.g0 = true;
                E_2 fm = host.g;
                androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);
                ft.e(0, dialog, "DateRangeDialog", 1);
                ft.d(false);
                return;
            case 2:
                // Save the chart
                String svg = activity.chartView.lastSvg;
                // lastSvg is null or empty until a chart has been drawn; both cases only show a
                // toast.
                if (svg != null && !svg.isEmpty()) {
                    Toast.makeText(activity, "Saving chart to Pictures/Paiesque...", Toast.LENGTH_SHORT).show();
                    saveChartAsPng(svg);
                } else {
                    Toast.makeText(activity, "No chart data available", Toast.LENGTH_SHORT).show();
                }
                return;
            case 3:
                // Each click moves zoomFactor 0.2 from its current value: 1.0 becomes 1.2 here and
                // 0.8 in the default branch. Any limit is left to setZoomFactor.
                activity.chartView.setZoomFactor(activity.chartView.zoomFactor + 0.2f);
                return;
            default:
                activity.chartView.setZoomFactor(activity.chartView.zoomFactor - 0.2f);
                return;
        }
    }

    /**
     * Expects a non-null SVG string. The empty case is checked again so that this method can
     * report it through refreshCallback itself. The save runs on a new thread, off the UI thread,
     * and BackgroundTask is given the callback.
     */
    private void saveChartAsPng(String svg) {
        MainActivity mainActivity = this.activity;
        boolean empty = svg.isEmpty();
        RefreshCallback callback = mainActivity.refreshCallback;
        if (empty) {
            if (callback != null) {
                // With a null refreshCallback, the empty case returns silently.
                callback.activity.runOnUiThread(new CallbackMessageTask(callback, 3, "No chart data to save"));
            }
            return;
        }

        // Save in a background thread
        new Thread(new BackgroundTask(mainActivity, svg, callback, 0)).start();
    }
}
