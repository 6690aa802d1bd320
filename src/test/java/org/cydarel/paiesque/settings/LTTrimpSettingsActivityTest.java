/*
 * Robolectric tests for LTTrimpSettingsActivity: saving the edited sliders, threshold and lactate
 * model, and what a stored manual profile shows instead of the global values. Each test sets the
 * store before building the activity. It then waits for a sign that loading is done: the resting
 * value text, or the manual profile note becoming visible. Tests that switch the manual profile on
 * switch it off again at the end.
 */
package org.cydarel.paiesque.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.Waits;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LTTrimpSettingsActivityTest {

    /** Stored values load; the edited ones, threshold and lactate model are saved with RESULT_OK. */
    @Test
    public void savesEditedValues() {
        Waits.appStarted();
        BanisterSettingsActivityTest.store().setManualProfileEnabled(false);
        BanisterSettingsActivityTest.store().setRestingHeartRate(57);
        LTTrimpSettingsActivity activity = Robolectric.buildActivity(LTTrimpSettingsActivity.class).setup().get();
        // 57 bpm appearing marks the stored resting rate as loaded.
        Waits.until(() -> "57 bpm".contentEquals(activity.restHrValueText.getText()));

        activity.restHrSlider.setValue(48f);
        activity.hrMaxSlider.setValue(195f);
        // radio_threshold_hrmax_50 is saved as 50_hrmax under the third TRIMP threshold method,
        // and the Spline label below is stored as spline.
        activity.findViewById(R.id.radio_threshold_hrmax_50).performClick();
        BanisterSettingsActivityTest.chooseLactateModel(activity, "Spline");
        activity.findViewById(R.id.btn_save).performClick();
        Waits.until(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(48, BanisterSettingsActivityTest.store().getRestingHeartRate());
        // The HRmax slider writes the manual HRmax value.
        assertEquals(195, BanisterSettingsActivityTest.store().getHrMaxManualValue());
        assertEquals("50_hrmax", BanisterSettingsActivityTest.store().getTrimpThresholdMethod3());
        assertEquals("spline", BanisterSettingsActivityTest.store().getLactateModel());
    }

    /** A manual profile with a VT2 sets the lactate threshold and hides the global sliders. */
    @Test
    public void manualProfileSetsThreshold() {
        Waits.appStarted();
        BanisterSettingsActivityTest.store().setManualVt1(128);
        // With VT2 at 161 the lactate threshold shown is 161; the VT1 of 128 is not what the
        // threshold takes.
        BanisterSettingsActivityTest.store().setManualVt2(161);
        BanisterSettingsActivityTest.store().setManualProfileEnabled(true);
        LTTrimpSettingsActivity activity = Robolectric.buildActivity(LTTrimpSettingsActivity.class).setup().get();
        Waits.until(() -> activity.manualProfileNoteText.getVisibility() == View.VISIBLE);
        assertEquals("LT: 161 bpm", activity.ltValueText.getText().toString());
        // The fitness block is one of the global sliders hidden while the manual profile is on.
        assertEquals(View.GONE, activity.findViewById(R.id.fitness_block).getVisibility());
        BanisterSettingsActivityTest.store().setManualProfileEnabled(false);
    }

    /** A manual profile's lactate line shows rest → VT2 → max of the stored rest, VT1, VT2, max. */
    @Test
    public void manualProfileLactateLine() {
        Waits.appStarted();
        BanisterSettingsActivityTest.store().setManualLactateRest(1.5);
        // VT1 2.5 is stored as well, yet the line skips it: only rest, VT2 and max appear.
        BanisterSettingsActivityTest.store().setManualLactateVt1(2.5);
        BanisterSettingsActivityTest.store().setManualLactateVt2(4.5);
        BanisterSettingsActivityTest.store().setManualLactateMax(9.5);
        BanisterSettingsActivityTest.store().setManualProfileEnabled(true);
        LTTrimpSettingsActivity activity = Robolectric.buildActivity(LTTrimpSettingsActivity.class).setup().get();
        Waits.until(() -> activity.manualProfileNoteText.getVisibility() == View.VISIBLE);
        // Each value has one decimal, the values are joined by arrows, and mM follows the last.
        assertEquals("Lactate: 1.5→4.5→9.5 mM", activity.lactateInfoText.getText().toString());
        BanisterSettingsActivityTest.store().setManualProfileEnabled(false);
    }
}
