/*
 * Click handler for the sleep settings screen, with a fixed variant choosing the action. Variants
 * 0 to 4 each toggle one collapsible section and its arrow. Variant 5 validates the time pickers
 * and saves everything on the background executor through SleepSettingsSaveTask. Any other variant
 * resets the widgets to defaults without saving. After a save, SleepSettingsSaveTask posts
 * SleepSettingsRefreshTask variant 0, which closes the screen with RESULT_OK.
 */
package org.cydarel.paiesque.settings;

import android.widget.Toast;

import app.concurrent.AppExecutors;

/**
 * Click handling of the sleep settings screen: expanding sections, saving and resetting.
 */
public final class SleepClickListener implements android.view.View.OnClickListener {
    public SleepClickListener(SleepSettingsActivity receiver, int variant) {
        this.variant = variant;
        this.receiver = receiver;
    }

    public final int variant;
    public final SleepSettingsActivity receiver;

    @Override
    public final void onClick(android.view.View v) {
        switch (variant) {
            case 0 -> {
                // Visibility is the only state of a section: a visible body is hidden with the
                // down arrow, and anything else, INVISIBLE included, is shown with the up arrow.
                if (receiver.whyContent.getVisibility() == android.view.View.VISIBLE) {
                    receiver.whyContent.setVisibility(android.view.View.GONE);
                    receiver.whyExpandIndicator.setText("▼");
                } else {
                    receiver.whyContent.setVisibility(android.view.View.VISIBLE);
                    receiver.whyExpandIndicator.setText("▲");
                }
            }
            case 1 -> {
                // Variants 1 to 4 repeat the same toggle, each on its own content view and
                // indicator.
                if (receiver.rhrContent.getVisibility() == android.view.View.VISIBLE) {
                    receiver.rhrContent.setVisibility(android.view.View.GONE);
                    receiver.rhrExpandIndicator.setText("▼");
                } else {
                    receiver.rhrContent.setVisibility(android.view.View.VISIBLE);
                    receiver.rhrExpandIndicator.setText("▲");
                }
            }
            case 2 -> {
                if (receiver.hrvContent.getVisibility() == android.view.View.VISIBLE) {
                    receiver.hrvContent.setVisibility(android.view.View.GONE);
                    receiver.hrvExpandIndicator.setText("▼");
                } else {
                    receiver.hrvContent.setVisibility(android.view.View.VISIBLE);
                    receiver.hrvExpandIndicator.setText("▲");
                }
            }
            case 3 -> {
                if (receiver.interpretationContent.getVisibility() == android.view.View.VISIBLE) {
                    receiver.interpretationContent.setVisibility(android.view.View.GONE);
                    receiver.interpretationExpandIndicator.setText("▼");
                } else {
                    receiver.interpretationContent.setVisibility(android.view.View.VISIBLE);
                    receiver.interpretationExpandIndicator.setText("▲");
                }
            }
            case 4 -> {
                if (receiver.evidenceContent.getVisibility() == android.view.View.VISIBLE) {
                    receiver.evidenceContent.setVisibility(android.view.View.GONE);
                    receiver.evidenceExpandIndicator.setText("▼");
                } else {
                    receiver.evidenceContent.setVisibility(android.view.View.VISIBLE);
                    receiver.evidenceExpandIndicator.setText("▲");
                }
            }
            case 5 -> {
                int startHour = receiver.startPicker.getHour();
                int startMinute = receiver.startPicker.getMinute();
                int endHour = receiver.endPicker.getHour();
                int endMinute = receiver.endPicker.getMinute();

                // validateWindow returns null for an acceptable window and a message otherwise;
                // that message is not shown, a fixed toast is.
                String errorMsg = SleepSettingsActivity.validateWindow(startHour, startMinute, endHour, endMinute);
                if (errorMsg == null) {
                    // An unchecked toggle maps to the other choice, so exactly one of the two
                    // strings is passed on in each case.
                    String dataSource = receiver.alwaysAllButton.isChecked() ? "always_all" : "same_as_training";
                    String rhrAlgorithm = receiver.rhrSustainedButton.isChecked() ? "sustained" : "percentile";

                    // Saving runs on the background executor as SleepSettingsSaveTask variant 1,
                    // where any non-zero variant means save.
                    AppExecutors.instance().background.execute(new SleepSettingsSaveTask(receiver, startHour, startMinute, endHour, endMinute, dataSource, rhrAlgorithm, 1));
                } else {
                    Toast.makeText(receiver, "Invalid sleep times. Please check your inputs.", Toast.LENGTH_LONG).show();
                }
            }
            default -> {
                // Reset puts the window at 00:00 to 06:00 with the all-data and sustained options;
                // nothing is stored here, only variant 5 saves.
                receiver.startPicker.setHour(0);
                receiver.startPicker.setMinute(0);
                receiver.endPicker.setHour(6);
                receiver.endPicker.setMinute(0);
                receiver.alwaysAllButton.setChecked(true);
                receiver.rhrSustainedButton.setChecked(true);
                receiver.updateSummary();
            }
        }
    }
}
