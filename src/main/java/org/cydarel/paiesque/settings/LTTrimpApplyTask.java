/*
 * Carries one set of heart-rate, fitness and TRIMP choices and either persists them or pushes them
 * into the LT-TRIMP screen, depending on the fixed variant. Variant 0 clamps the values and writes
 * them to the settings store. It then forces both heart-rate modes to manual and posts
 * LTTrimpUiTask variant 1, which closes the screen with RESULT_OK. Any other variant is posted to
 * the UI thread by LTTrimpUiTask after it has read and clamped the stored values. It updates
 * sliders, labels, radios, chart and the visibility of the manual-profile blocks.
 */
package org.cydarel.paiesque.settings;

import android.view.View;

import org.cydarel.paiesque.R;

import app.core.SettingsStore;

/**
 * Saves the LT-TRIMP settings (variant 0) or applies loaded values to the screen.
 */
public final class LTTrimpApplyTask implements Runnable {
    public LTTrimpApplyTask(LTTrimpSettingsActivity receiver, int restHr, int hrMax, int trainingValue, String zone, String method, int variant) {
        this.variant = variant;
        this.receiver = receiver;
        this.restHr = restHr;
        this.hrMax = hrMax;
        this.trainingValue = trainingValue;
        this.zone = zone;
        this.method = method;
    }

    public final int variant;
    public final LTTrimpSettingsActivity receiver;
    public final int restHr;
    public final int hrMax;
    public final int trainingValue;
    public final String zone;
    public final String method;

    @Override
    public final void run() {
        switch (variant) {
            case 0 -> {
                // Save to current profile
                receiver.settings.setRestingHeartRate(Math.max(35, Math.min(85, restHr)));
                receiver.settings.setHrMaxManualValue(Math.max(120, Math.min(210, hrMax)));
                receiver.settings.setFitness(Math.max(0, Math.min(100, trainingValue)));

                // Both modes become manual
                receiver.settings.setGlobalRhrMode("manual");
                receiver.settings.setHrMaxMode("manual");

                SettingsStore store = receiver.settings;
                // The comparison and the write happen under the store's lock, so timestamps are
                // reset only on a real change and no other code locking the same store can
                // interleave between the read and the write.
                synchronized (store) {
                    if (!zone.equals(store.getTrimpThresholdMethod3())) {
                        store.putStringSetting("trimp_threshold_method_3", zone, "lt_trimp");
                        store.resetTrimpTimestamps();
                    }
                }
                receiver.settings.setLactateModel(method);

                // Close the screen on the UI thread
                receiver.runOnUiThread(new LTTrimpUiTask(receiver, 1));
            }
            default -> {
                // Apply to Sliders
                receiver.testHrSlider.setValueFrom((float) restHr);
                receiver.testHrSlider.setValueTo((float) hrMax);

                // Apply to UI
                receiver.restHrSlider.setValue((float) restHr);
                receiver.restHrValueText.setText(restHr + " bpm");

                receiver.hrMaxSlider.setValue((float) hrMax);
                receiver.hrMaxValueText.setText(hrMax + " bpm");

                receiver.fitnessSlider.setValue((float) trainingValue);
                receiver.updateSummary((float) trainingValue);

                // Apply TRIMP Method
                receiver.profileRepository.setLactateModel(zone);
                switch (method) {
                    case "hrrest" -> receiver.hrRestRadio.setChecked(true);
                    case "50_hrmax" -> receiver.hrMax50Radio.setChecked(true);
                    case "30_hrr" -> receiver.hrr30Radio.setChecked(true);
                    case "45_hrr" -> receiver.hrr45Radio.setChecked(true);
                    case "50_hrr" -> receiver.hrr50Radio.setChecked(true);
                    // Any unrecognised method string selects the same radio as "50_hrmax".
                    default -> receiver.hrMax50Radio.setChecked(true);
                }
                receiver.updateThresholdLabels();

                // Adjust test HR default
                int midHr = (restHr + hrMax) / 2;
                receiver.testHrSlider.setValue((float) midHr);

                receiver.buildChart();
                receiver.updateTestResults(midHr);

                // Toggle manual UI visibility
                boolean isManual = receiver.settings.isManualProfileEnabled();
                // A manual profile hides the three editing blocks and shows the note instead; each
                // view is null-checked because findViewById returns null when the layout lacks
                // that id.
                int mainControlsVisibility = isManual ? View.GONE : View.VISIBLE;

                View rhBlock = receiver.findViewById(R.id.hr_rest_block);
                View hmBlock = receiver.findViewById(R.id.hr_max_block);
                View fBlock = receiver.findViewById(R.id.fitness_block);

                if (rhBlock != null) rhBlock.setVisibility(mainControlsVisibility);
                if (hmBlock != null) hmBlock.setVisibility(mainControlsVisibility);
                if (fBlock != null) fBlock.setVisibility(mainControlsVisibility);

                if (receiver.manualProfileNoteText != null) {
                    receiver.manualProfileNoteText.setVisibility(isManual ? View.VISIBLE : View.GONE);
                }
            }
        }
    }
}
