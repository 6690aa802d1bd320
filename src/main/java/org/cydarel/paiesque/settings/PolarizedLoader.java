/*
 * Runs one of two steps for the polarized-intensity settings screen, chosen by mode. Mode 0
 * reports success and closes the screen; PolarizedSaver posts it after writing. Any other mode
 * does several reads: the low and moderate targets as two range-slider thumbs, the week and period
 * lengths, the target-window choice and the manual-threshold flag. It loads the latest day's zone
 * shares for the selected device into a DayMetrics, then posts a PolarizedSettingsApplier to the
 * UI thread.
 */
package org.cydarel.paiesque.settings;

import android.app.Activity;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

import app.chart2.ChartDataRepository;
import app.selection.DeviceSelector;
import app.trends.IndexedLabel;
import app.trends.PaiesqueDbManager;

public final class PolarizedLoader implements Runnable {
    public final int mode;
    public final PolarizedSettingsActivity activity;

    public PolarizedLoader(PolarizedSettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                int state = PolarizedSettingsActivity.NO_VALUE;
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
            }
            default: {
                PolarizedSettingsActivity activity = this.activity;
                double targetLow = activity.settings.getPolarizedTargetLow();
                double targetModerate = activity.settings.getPolarizedTargetModerate();
                float fromValue = (float) targetLow;
                // The thumbs are cumulative: the first is the low share and the second is low plus
                // moderate, so targets of 75 and 10 give thumbs at 75 and 85.
                float toValue = (float) (targetLow + targetModerate);
                // The first thumb is held to 20–90, so 15 becomes 20; constrainSplit then fits the
                // second thumb against it.
                float clampedFrom = (fromValue < 20.0F) ? 20.0F : ((fromValue > 90.0F) ? 90.0F : fromValue);
                float clampedTo = PolarizedSettingsActivity.constrainSplit(clampedFrom, toValue);
                int weekDays = activity.settings.getIntensityWeekDays();
                int periodDays = activity.settings.getIntensityPeriodDays();
                boolean isPeriod = activity.settings.isPeriodTargetWindow();
                boolean closer = activity.settings.hasManualThresholds();
                DayMetrics day = new DayMetrics();
                // DayMetrics' minHr and maxHr fields carry the week and period day counts here.
                day.minHr = weekDays;
                day.maxHr = periodDays;
                // With no selected device, the day keeps only these two counts and no date or zone
                // data.
                IndexedLabel label = DeviceSelector.findSelected(activity.appServices);
                if (label != null) {
                    int method = activity.settings.getChartTrimpMethod();
                    ChartDataRepository repository = new ChartDataRepository((PaiesqueDbManager) activity.appServices.dbManager);
                    // The first query passes false and spans every date from 1900 to 2100. TreeMap
                    // orders the LocalDate keys, so lastKey is the latest day; an empty result
                    // leaves the date and values unset.
                    TreeMap map = new TreeMap(repository.getZoneShares(false, label.index, method, 19000101, 21000101));
                    if (!map.isEmpty()) {
                        LocalDate latest = (LocalDate) map.lastKey();
                        day.date = latest;
                        // Date as yyyyMMdd
                        int intDate = latest.getYear() * 10000 + latest.getMonthValue() * 100 + latest.getDayOfMonth();
                        day.hrValues = (double[]) map.lastEntry().getValue();
                        // The second query passes true for just that one day. Map.get returns null
                        // when that day has no entry, which leaves trimpValues null.
                        Map trimpMap = repository.getZoneShares(true, label.index, method, intDate, intDate);
                        day.trimpValues = (double[]) trimpMap.get(latest);
                    }
                }
                activity.runOnUiThread(new PolarizedSettingsApplier(activity, clampedFrom, clampedTo, weekDays, periodDays, isPeriod, closer, day));
                break;
            }
        }
    }
}
