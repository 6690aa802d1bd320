/*
 * Drives the Banister settings screen after the app has started, seeding and reading values
 * through the settings store that the application's data manager holds. The first test seeds a
 * resting rate, edits the sliders, threshold method and lactate model, saves, and checks the
 * stored values and the modes that result. The second checks the sex-based b default, the resting
 * block hidden under a manual profile, the test-load formula and the threshold label. It then puts
 * the sex and profile settings it changed back.
 */
package org.cydarel.paiesque.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.core.SettingsStore;

import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;
import org.cydarel.paiesque.Touch;
import org.cydarel.paiesque.Waits;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BanisterSettingsActivityTest {

    static SettingsStore store() {
        return (SettingsStore) ((PaiesqueApplication) RuntimeEnvironment.getApplication()).dataManager.settingsManager;
    }

    /** Clicks the lactate-model choice shown with this label. */
    static void chooseLactateModel(Activity activity, String label) {
        // Looks only at RadioGroup children directly inside the container, compares each button's
        // text exactly with the label and clicks the first match.
        ViewGroup container = activity.findViewById(R.id.lactate_model_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof RadioGroup) {
                RadioGroup group = (RadioGroup) container.getChildAt(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    if (label.contentEquals(((RadioButton) group.getChildAt(j)).getText())) {
                        group.getChildAt(j).performClick();
                        return;
                    }
                }
            }
        }
        // A label that no button carries fails the test instead of leaving the previous model
        // chosen.
        throw new AssertionError("no lactate model " + label);
    }

    /** Stored values load; edited sliders, threshold, b and lactate model are saved with RESULT_OK. */
    @Test
    public void savesEditedValues() {
        Waits.appStarted();
        // With the manual profile off, the resting-rate block stays shown; the second test turns
        // the profile on and expects that block to be gone.
        store().setManualProfileEnabled(false);
        store().setRestingHeartRate(55);
        BanisterSettingsActivity activity = Robolectric.buildActivity(BanisterSettingsActivity.class).setup().get();
        Waits.until(() -> "55 bpm".contentEquals(activity.hrRestValue.getText()));

        activity.hrRestSlider.setValue(50f);
        activity.hrMaxSlider.setValue(190f);
        activity.bSlider.setValue(2.0f);
        activity.findViewById(R.id.radio_threshold_hrr_30).performClick();
        chooseLactateModel(activity, "Spline");
        activity.findViewById(R.id.btn_save).performClick();
        Waits.until(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(50, store().getRestingHeartRate());
        assertEquals(190, store().getHrMaxManualValue());
        assertEquals(2.0, store().getBanisterB(), 0.001);
        assertEquals("30_hrr", store().getTrimpThresholdMethod1());
        assertEquals("spline", store().getLactateModel());
        // Because edited resting and maximum rates were saved, both modes are expected to read
        // "manual".
        assertEquals("manual", store().getGlobalRhrMode());
        assertEquals("manual", store().getHrMaxMode());
    }

    /** Sex default for b, the test-HR load k·f·e^(b·f), the threshold label, and the manual-profile note. */
    @Test
    public void sexDefaultTestLoadThresholdAndManualProfile() {
        Waits.appStarted();
        store().setGender("female");
        store().setManualProfileEnabled(true);
        BanisterSettingsActivity activity = Robolectric.buildActivity(BanisterSettingsActivity.class).setup().get();
        Waits.until(() -> "Sex-based: 1.67 (female)".contentEquals(activity.bSexHint.getText()));
        assertEquals(View.GONE, activity.findViewById(R.id.hr_rest_block).getVisibility());
        assertEquals(View.VISIBLE, activity.manualProfileNote.getVisibility());

        activity.bSlider.setValue(2.2f);
        activity.findViewById(R.id.btn_use_sex_default).performClick();
        // The sex default is the 1.67 that the hint showed for female.
        assertEquals(1.67f, activity.bSlider.getValue(), 0.001f);

        Touch.slide(activity.hrRestSlider, 60f);
        Touch.slide(activity.hrMaxSlider, 180f);
        Touch.slide(activity.testHrSlider, 150f);
        // female: f = (150 - 60) / (180 - 60) = 0.75, 0.86 · 0.75 · e^(1.67 · 0.75) = 2.26
        assertEquals("Load: 2.26", activity.testLoadText.getText().toString());
        activity.findViewById(R.id.radio_threshold_hrr_50).performClick();
        // 120 bpm matches 60 + 0.5 · (180 − 60), half the reserve between the resting and maximum
        // rates set above.
        assertEquals("Current threshold: 120 bpm", activity.thresholdValue.getText().toString());

        // Puts sex and manual profile back to male and off; the first test resets only the profile
        // flag itself, not the sex.
        store().setGender("male");
        store().setManualProfileEnabled(false);
    }
}
