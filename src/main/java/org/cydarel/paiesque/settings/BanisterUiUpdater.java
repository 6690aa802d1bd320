/*
 * Either saves or shows the Banister model settings, chosen by mode. Mode 0 is run on the
 * background executor by BanisterClickListener. It clamps and writes the heart-rate bounds and
 * fitness, sets both HR modes to manual, saves b, the threshold method and the lactate model, then
 * posts BanisterTaskRunner mode 2 to close the screen. Any other mode is posted to the UI thread
 * by BanisterTaskRunner mode 0. It copies the values onto sliders, labels and radios, sets the
 * test heart rate midway, rebuilds the chart and switches the blocks shown for a manual profile.
 * Callers pass resting HR as minHr, b as ratio and the lactate model as trimpMethod.
 */
package org.cydarel.paiesque.settings;

import android.view.View;

import java.text.NumberFormat;

import org.cydarel.paiesque.R;

import app.core.SettingsStore;
import app.util.AppUtil;

/** Unified lambda replacement for BanisterSettingsActivity. */
public final class BanisterUiUpdater implements Runnable {
    public final int mode;
    public final BanisterSettingsActivity activity;
    public final int minHr;
    public final int maxHr;
    public final int fitnessLevel;
    public final double ratio;
    public final String thresholdMethod;
    public final String trimpMethod;

    public BanisterUiUpdater(BanisterSettingsActivity activity, int minHr, int maxHr, int fitnessLevel, double ratio, String thresholdMethod, String trimpMethod, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.minHr = minHr;
        this.maxHr = maxHr;
        this.fitnessLevel = fitnessLevel;
        this.ratio = ratio;
        this.thresholdMethod = thresholdMethod;
        this.trimpMethod = trimpMethod;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                BanisterSettingsActivity activity = this.activity;
                // Values are clamped again before saving, so a resting HR of 90 is stored as 85
                // and a maximum HR of 100 is stored as 120.
                activity.settings.setRestingHeartRate(Math.max(35, Math.min(85, minHr)));
                activity.settings.setHrMaxManualValue(Math.max(120, Math.min(210, maxHr)));
                activity.settings.setFitness(Math.max(0, Math.min(100, fitnessLevel)));
                // Saving from this screen sets both resting and maximum HR modes to "manual",
                // whatever they were before.
                activity.settings.setGlobalRhrMode("manual");
                activity.settings.setHrMaxMode("manual");
                activity.settings.setBanisterB(ratio);
                SettingsStore settings = activity.settings;
                // The threshold method is compared under the store's lock, and only a change
                // resets the TRIMP timestamps. thresholdMethod must not be null, or equals throws.
                synchronized (settings) {
                    if (!thresholdMethod.equals(settings.getTrimpThresholdMethod1())) {
                        settings.putStringSetting("trimp_threshold_method_1", thresholdMethod, "banister");
                        settings.resetTrimpTimestamps();
                    }
                }
                activity.settings.setLactateModel(trimpMethod);
                // The close step is posted to the UI thread only after every write above.
                activity.runOnUiThread(new BanisterTaskRunner(activity, 2));
                break;
            }
            default: {
                BanisterSettingsActivity activity = this.activity;
                NumberFormat loadFormat = activity.loadFormat;
                // The test heart-rate slider spans from resting HR to maximum HR.
                activity.testHrSlider.setValueFrom(minHr);
                activity.testHrSlider.setValueTo(maxHr);
                activity.hrRestSlider.setValue(minHr);
                activity.hrRestValue.setText(minHr + " bpm");
                activity.hrMaxSlider.setValue(maxHr);
                activity.hrMaxValue.setText(maxHr + " bpm");
                activity.fitnessSlider.setValue(fitnessLevel);
                // This reads the maximum HR slider, so it must come after setValue(maxHr) above to
                // use the new value.
                activity.fitnessValue.setText(AppUtil.formatLactateThreshold(fitnessLevel, (int) activity.hrMaxSlider.getValue()));
                // The a coefficient is shown here but is not among the values mode 0 saves: 0.86
                // for "female" and 0.64 otherwise.
                double aDefault = "female".equals(activity.settings.getGender()) ? 0.86 : 0.64;
                activity.aValue.setText(loadFormat.format(aDefault));
                activity.setBValue(ratio);
                boolean isFemale = "female".equals(activity.settings.getGender());
                double defaultB = isFemale ? 1.67 : 1.92;
                String genderKey = isFemale ? "female" : "male";
                // For a non-female profile this reads "Sex-based: 1.92 (male)", with 1.92 rendered
                // through loadFormat.
                String hintText = "Sex-based: " + loadFormat.format(defaultB) + " (" + genderKey + ")";
                activity.bSexHint.setText(hintText);
                // A switch on a String throws NullPointerException when thresholdMethod is null;
                // any unknown key selects the "50_hrmax" radio, like that key itself.
                switch (thresholdMethod) {
                    case "hrrest":
                        activity.thresholdHrrestRadio.setChecked(true);
                        break;
                    case "50_hrmax":
                        activity.thresholdHrmax50Radio.setChecked(true);
                        break;
                    case "30_hrr":
                        activity.thresholdHrr30Radio.setChecked(true);
                        break;
                    case "45_hrr":
                        activity.thresholdHrr45Radio.setChecked(true);
                        break;
                    case "50_hrr":
                        activity.thresholdHrr50Radio.setChecked(true);
                        break;
                    default:
                        activity.thresholdHrmax50Radio.setChecked(true);
                        break;
                }
                activity.updateThresholdLabels();
                activity.manualProfileController.setLactateModel(trimpMethod);
                // The midpoint uses integer division, so bounds of 60 and 190 give 125, and 60 and
                // 191 also give 125.
                int defaultTestHr = (minHr + maxHr) / 2;
                activity.testHrSlider.setValue(defaultTestHr);
                activity.updateTestLoad(defaultTestHr);
                activity.rebuildChart();
                boolean isManual = activity.settings.isManualProfileEnabled();
                // With a manual profile the resting HR, maximum HR and fitness blocks are hidden
                // and the note is shown; otherwise the reverse. findViewById returns null for an
                // id absent from the layout, so each view is checked before use.
                int visibility = isManual ? View.GONE : View.VISIBLE;
                View hrRestBlock = activity.findViewById(R.id.hr_rest_block);
                View hrMaxBlock = activity.findViewById(R.id.hr_max_block);
                View fitnessBlock = activity.findViewById(R.id.fitness_block);
                if (hrRestBlock != null) hrRestBlock.setVisibility(visibility);
                if (hrMaxBlock != null) hrMaxBlock.setVisibility(visibility);
                if (fitnessBlock != null) fitnessBlock.setVisibility(visibility);
                if (activity.manualProfileNote != null) {
                    activity.manualProfileNote.setVisibility(isManual ? View.VISIBLE : View.GONE);
                }
                break;
            }
        }
    }
}
