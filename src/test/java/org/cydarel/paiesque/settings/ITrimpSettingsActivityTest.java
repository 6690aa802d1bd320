/*
 * Robolectric tests for ITrimpSettingsActivity. One edits the sliders, the threshold choice and
 * the lactate model, then reads the saved values back from the store. The other compares the
 * weighting and load texts without and then with a stored lab profile, building a fresh activity
 * for each state.
 */
package org.cydarel.paiesque.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.Touch;
import org.cydarel.paiesque.Waits;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ITrimpSettingsActivityTest {

    /** Stored values load; the edited ones, threshold and lactate model are saved with RESULT_OK. */
    @Test
    public void savesEditedValues() {
        Waits.appStarted();
        BanisterSettingsActivityTest.store().setManualProfileEnabled(false);
        BanisterSettingsActivityTest.store().setRestingHeartRate(58);
        ITrimpSettingsActivity activity = Robolectric.buildActivity(ITrimpSettingsActivity.class).setup().get();
        // The resting value is shown with a bpm suffix, and its appearance marks loading as done.
        Waits.until(() -> "58 bpm".contentEquals(activity.hrRestValue.getText()));

        activity.hrRestSlider.setValue(52f);
        // The HRmax slider's value is saved as the manual HRmax, read back with
        // getHrMaxManualValue.
        activity.hrMaxSlider.setValue(185f);
        activity.fitnessSlider.setValue(40f);
        activity.findViewById(R.id.radio_threshold_hrr_45).performClick();
        // The model is picked by its shown label; the store keeps the short key exponential.
        BanisterSettingsActivityTest.chooseLactateModel(activity, "Continuous exponential");
        activity.findViewById(R.id.btn_save).performClick();
        Waits.until(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(52, BanisterSettingsActivityTest.store().getRestingHeartRate());
        assertEquals(185, BanisterSettingsActivityTest.store().getHrMaxManualValue());
        assertEquals(40, BanisterSettingsActivityTest.store().getFitness());
        // The radio_threshold_hrr_45 choice is stored as 45_hrr under the second TRIMP threshold
        // method.
        assertEquals("45_hrr", BanisterSettingsActivityTest.store().getTrimpThresholdMethod2());
        assertEquals("exponential", BanisterSettingsActivityTest.store().getLactateModel());
    }

    /** Without a lab profile the weighting and load show a placeholder; with one, the fitted formula and a load. */
    @Test
    public void weightingNeedsLabProfile() {
        Waits.appStarted();
        BanisterSettingsActivityTest.store().setManualProfileEnabled(false);
        ITrimpSettingsActivity plain = Robolectric.buildActivity(ITrimpSettingsActivity.class).setup().get();
        TextView weighting = plain.findViewById(R.id.tv_trimpi_weighting);
        // Non-empty weighting text means the first fill of the screen is complete.
        Waits.until(() -> weighting.getText().length() > 0);
        // Moving the test heart rate 20 above the slider's lower end asks for a load. Without a
        // lab profile, only the placeholder texts result.
        Touch.slide(plain.testHrSlider, plain.testHrSlider.getValueFrom() + 20);
        assertEquals("y = — (needs a lab profile)", weighting.getText().toString());
        assertEquals("Load: — (needs a lab profile)", plain.testLoadText.getText().toString());

        // A full lab profile: VT1 130 and VT2 160 bpm, with lactate 1.0, 2.0, 4.0 and 10.0 at
        // rest, VT1, VT2 and max, then switched on. A new activity is built because the first one
        // has already loaded the old state.
        BanisterSettingsActivityTest.store().setManualVt1(130);
        BanisterSettingsActivityTest.store().setManualVt2(160);
        BanisterSettingsActivityTest.store().setManualLactateRest(1.0);
        BanisterSettingsActivityTest.store().setManualLactateVt1(2.0);
        BanisterSettingsActivityTest.store().setManualLactateVt2(4.0);
        BanisterSettingsActivityTest.store().setManualLactateMax(10.0);
        BanisterSettingsActivityTest.store().setManualProfileEnabled(true);
        ITrimpSettingsActivity lab = Robolectric.buildActivity(ITrimpSettingsActivity.class).setup().get();
        TextView labWeighting = lab.findViewById(R.id.tv_trimpi_weighting);
        // The fitted formula is recognised by the HRr term it contains.
        Waits.until(() -> labWeighting.getText().toString().contains("HRr"));
        // With the lab profile on, the resting heart-rate block is hidden.
        assertEquals(View.GONE, lab.findViewById(R.id.hr_rest_block).getVisibility());
        Touch.slide(lab.testHrSlider, lab.testHrSlider.getValueFrom() + 20);
        // The load must print with two decimals, with either separator accepted since the decimal
        // mark follows the locale. The message argument shows the actual text on failure.
        assertTrue(lab.testLoadText.getText().toString(), lab.testLoadText.getText().toString().matches("Load: [0-9]+[.,][0-9]{2}"));
        // Switches the lab profile off again so it does not carry into code reading the store
        // later.
        BanisterSettingsActivityTest.store().setManualProfileEnabled(false);
    }
}
