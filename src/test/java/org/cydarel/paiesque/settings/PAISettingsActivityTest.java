/*
 * Robolectric tests for PAISettingsActivity's calibration factor and threshold text. The
 * calibration slider holds the natural log of the factor, so a stored 1.5 sits at ln 1.5 ≈ 0.405,
 * and a save turns the slider value back into a factor. Values are put in the store before the
 * activity is built and read back after saving.
 */
package org.cydarel.paiesque.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.Waits;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PAISettingsActivityTest {

    /** The stored factor loads on the log-scale slider; the edited factor is saved with RESULT_OK. */
    @Test
    public void savesCalibration() {
        Waits.appStarted();
        BanisterSettingsActivityTest.store().putDoubleSetting("pai_calibration", 1.5, "pai");
        PAISettingsActivity activity = Robolectric.buildActivity(PAISettingsActivity.class).setup().get();
        // The factor is shown with two decimals; its appearance marks loading as done.
        Waits.until(() -> "1.50".contentEquals(activity.calibrationValueText.getText()));
        assertEquals(Math.log(1.5), activity.calibrationSlider.getValue(), 0.001);

        // ln 2 on the slider must be saved as a factor of 2.0.
        activity.calibrationSlider.setValue((float) Math.log(2.0));
        activity.findViewById(R.id.btn_save).performClick();
        Waits.until(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2.0, BanisterSettingsActivityTest.store().getPaiCalibration(), 0.001);
    }

    /** "Use default" puts the factor back to 1.0 on screen only; the threshold is 30 % of the reserve. */
    @Test
    public void defaultAndThreshold() {
        Waits.appStarted();
        BanisterSettingsActivityTest.store().setManualProfileEnabled(false);
        // Manual RHR and HRmax modes make the stored 60 and 180 the rates used, a reserve of 120.
        BanisterSettingsActivityTest.store().setRestingHeartRate(60);
        BanisterSettingsActivityTest.store().setHrMaxManualValue(180);
        BanisterSettingsActivityTest.store().setGlobalRhrMode("manual");
        BanisterSettingsActivityTest.store().setHrMaxMode("manual");
        BanisterSettingsActivityTest.store().putDoubleSetting("pai_calibration", 0.5, "pai");
        PAISettingsActivity activity = Robolectric.buildActivity(PAISettingsActivity.class).setup().get();
        Waits.until(() -> "0.50".contentEquals(activity.calibrationValueText.getText()));
        // 30% of the 120 bpm reserve is 36, added to the resting 60: 96 bpm.
        assertEquals("Threshold: 30% of HRR = 96 bpm", activity.thresholdValueText.getText().toString());

        // Use default only resets the form: the slider goes to ln 1 = 0 and the text to 1.00,
        // while the store keeps 0.5 because nothing is saved.
        activity.findViewById(R.id.btn_use_defaults).performClick();
        assertEquals("1.00", activity.calibrationValueText.getText().toString());
        assertEquals(0f, activity.calibrationSlider.getValue(), 0.0001f);
        assertEquals(0.5, BanisterSettingsActivityTest.store().getPaiCalibration(), 0.001);
    }
}
