/*
 * One snapshot of sleep settings that is either shown or stored, depending on the fixed variant.
 * Variant 0 runs on the UI thread after SleepSettingsRefreshTask has read storage, filling pickers
 * and toggle buttons and refreshing the summary. Any other variant is started from
 * SleepClickListener on the background executor. It writes the window, recovery data source and
 * rhr algorithm, and resets derived timestamps only for settings that changed. It then posts
 * SleepSettingsRefreshTask variant 0 to close the screen.
 */
package org.cydarel.paiesque.settings;

import app.log.AppLogger;
import app.core.SettingsStore;

/**
 * Shows sleep settings on the screen (variant 0) or saves them (other variants).
 */
public final class SleepSettingsSaveTask implements Runnable {
    public SleepSettingsSaveTask(SleepSettingsActivity receiver, int startHour, int startMinute, int endHour, int endMinute, String dataSource, String rhrAlgorithm, int variant) {
        this.variant = variant;
        this.receiver = receiver;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
        this.dataSource = dataSource;
        this.rhrAlgorithm = rhrAlgorithm;
    }

    public final int variant;
    public final SleepSettingsActivity receiver;
    public final int startHour;
    public final int startMinute;
    public final int endHour;
    public final int endMinute;
    public final String dataSource;
    public final String rhrAlgorithm;

    @Override
    public final void run() {
        switch (variant) {
            case 0 -> {
                receiver.startPicker.setHour(startHour);
                receiver.startPicker.setMinute(startMinute);
                receiver.endPicker.setHour(endHour);
                receiver.endPicker.setMinute(endMinute);

                // Any value other than "always_all", null included, checks the same-as-training
                // button; likewise anything but "percentile" checks sustained.
                if ("always_all".equals(dataSource)) {
                    receiver.alwaysAllButton.setChecked(true);
                } else {
                    receiver.sameAsTrainingButton.setChecked(true);
                }

                if ("percentile".equals(rhrAlgorithm)) {
                    receiver.rhrPercentileButton.setChecked(true);
                } else {
                    receiver.rhrSustainedButton.setChecked(true);
                }

                receiver.updateSummary();
            }
            default -> {
                // The window is written unconditionally, with no checks in this task;
                // SleepClickListener validates it before starting the save.
                receiver.sleepSettingsManager.store.setSleepWindow(startHour, startMinute, endHour, endMinute);
                AppLogger.debug("SettingsRepository", "Saved sleep settings: " + startHour + ":" + startMinute + " - " + endHour + ":" + endMinute);

                // Recovery data source; unknown values fall back to "always_all"
                SettingsStore store = receiver.sleepSettingsManager.store;
                // Reading the stored source and writing the new one both happen under the store
                // lock, so the RHR/HRV timestamp reset runs once per real change.
                synchronized (store) {
                    String source = dataSource;
                    if (!"same_as_training".equals(source) && !"always_all".equals(source)) {
                        AppLogger.warn("SettingsManager", "Invalid recovery data source: " + source + ", using default");
                        source = "always_all";
                    }
                    if (!source.equals(store.getRecoveryDataSource())) {
                        store.putStringSetting("recovery_data_source", source, "sleep");
                        store.resetRhrHrvTimestamps();
                        AppLogger.debug("SettingsManager", "Recovery data source set to: " + source);
                    }
                }

                // RHR algorithm; anything but "percentile" counts as "sustained"
                SettingsStore settings = receiver.settings;
                synchronized (settings) {
                    String algorithm = "percentile".equals(rhrAlgorithm) ? "percentile" : "sustained";
                    // The stored value is normalised the same way, so a stored unknown string
                    // equals "sustained" and choosing sustained then writes nothing.
                    String current = "percentile".equals(settings.getStringSetting("rhr_algorithm", "sustained"))
                            ? "percentile" : "sustained";
                    if (!algorithm.equals(current)) {
                        settings.putStringSetting("rhr_algorithm", algorithm, "sleep");
                        // Timestamps are reset only when the algorithm actually changes, matching
                        // the data-source branch above.
                        settings.resetRhrHrvTimestamps();
                    }
                }

                // Refresh UI on main thread
                receiver.runOnUiThread(new SleepSettingsRefreshTask(receiver, 0));
            }
        }
    }
}
