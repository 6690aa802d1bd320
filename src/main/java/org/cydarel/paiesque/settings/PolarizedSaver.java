/*
 * Writes the polarized-intensity settings into the activity's SettingsStore, then posts
 * PolarizedLoader mode 0 to the UI thread to close the screen. Each value is compared with the
 * stored one under the store's lock and written only when it differs. Only changes to the week or
 * period length reset the TRIMP timestamps; the three targets and the window choice are saved
 * without a reset.
 */
package org.cydarel.paiesque.settings;

import app.core.SettingsStore;

public final class PolarizedSaver implements Runnable {
    public final PolarizedSettingsActivity activity;
    public final double targetLow;
    public final double targetModerate;
    public final double targetHigh;
    public final int weekDays;
    public final int periodDays;
    public final boolean periodTarget;

    public PolarizedSaver(PolarizedSettingsActivity activity, double targetLow, double targetModerate, double targetHigh, int weekDays, int periodDays, boolean periodTarget) {
        this.activity = activity;
        this.targetLow = targetLow;
        this.targetModerate = targetModerate;
        this.targetHigh = targetHigh;
        this.weekDays = weekDays;
        this.periodDays = periodDays;
        this.periodTarget = periodTarget;
    }

    @Override
    public final void run() {
        PolarizedSettingsActivity activity = this.activity;
        double targetLow = this.targetLow;
        double targetModerate = this.targetModerate;
        double targetHigh = this.targetHigh;
        int weekDays = this.weekDays;
        int periodDays = this.periodDays;
        boolean periodTarget = this.periodTarget;
        SettingsStore settings = activity.settings;
        synchronized (settings) {
            // Double.compare is used rather than ==, so NaN equals NaN and -0.0 differs from 0.0.
            // The targets are stored exactly as given, with no clamping here.
            if (Double.compare(targetLow, settings.getPolarizedTargetLow()) != 0) {
                settings.putDoubleSetting("polarized_target_low", targetLow, "global");
            }
        }
        synchronized (settings) {
            if (Double.compare(targetModerate, settings.getPolarizedTargetModerate()) != 0) {
                settings.putDoubleSetting("polarized_target_moderate", targetModerate, "global");
            }
        }
        synchronized (settings) {
            if (Double.compare(targetHigh, settings.getPolarizedTargetHigh()) != 0) {
                settings.putDoubleSetting("polarized_target_high", targetHigh, "global");
            }
        }
        synchronized (settings) {
            // The week length is clamped to 7–14 before comparing, so 5 is stored as 7 and 20 as
            // 14. A request that equals the stored value after clamping writes nothing.
            int max = Math.max(7, Math.min(14, weekDays));
            if (max != settings.getIntensityWeekDays()) {
                settings.putIntSetting(max, "intensity_week_days", "global");
                settings.resetTrimpTimestamps();
            }
        }
        synchronized (settings) {
            // The period length is held to 14–84, so 90 is stored as 84 and 10 as 14.
            int max = Math.max(14, Math.min(84, periodDays));
            if (max != settings.getIntensityPeriodDays()) {
                settings.putIntSetting(max, "intensity_period_days", "global");
                settings.resetTrimpTimestamps();
            }
        }
        // The boolean maps to "period" or "week", and the check below can only yield those two
        // strings.
        String window = periodTarget ? "period" : "week";
        synchronized (settings) {
            String normalized;
            if ("period".equals(window)) {
                normalized = "period";
            } else {
                normalized = "week";
            }
            if (!normalized.equals(settings.getIntensityTargetWindow())) {
                settings.putStringSetting("intensity_target_window", normalized, "global");
            }
        }
        // Closing is posted only after every write above has finished.
        activity.runOnUiThread(new PolarizedLoader(activity, 0));
    }
}
