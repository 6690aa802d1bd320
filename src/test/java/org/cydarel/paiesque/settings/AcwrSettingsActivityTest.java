/*
 * Drives the ACWR settings screen under Robolectric after the app has started, seeding and reading
 * values through the settings store that the application's data manager holds. One test seeds an
 * acute window, edits the chronic window and coupling, saves, and checks the result code and
 * stored values. The other checks that the defaults button changes only the screen and that the
 * explanation section toggles.
 */
package org.cydarel.paiesque.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.core.SettingsStore;

import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;
import org.cydarel.paiesque.Waits;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcwrSettingsActivityTest {

    /**
     * Casts the data manager's settings manager to SettingsStore so tests can seed and read ACWR
     * values directly.
     */
    private static SettingsStore store() {
        return (SettingsStore) ((PaiesqueApplication) RuntimeEnvironment.getApplication()).dataManager.settingsManager;
    }

    /** The stored windows load, the user edits them and Save stores them with RESULT_OK. */
    @Test
    public void savesEditedWindowsAndCoupling() {
        Waits.appStarted();
        // Stored before the activity is built so that it loads 5; the acute slider is never edited
        // afterwards, so 5 must come through the save unchanged.
        store().putIntSetting(5, "acwr_acute_window", "acwr");
        AcwrSettingsActivity activity = Robolectric.buildActivity(AcwrSettingsActivity.class).setup().get();
        Waits.until(() -> activity.acuteSlider.getValue() == 5f);
        assertEquals("5 days", activity.acuteValue.getText().toString());

        activity.chronicSlider.setValue(21f);
        activity.findViewById(R.id.rb_uncoupled).performClick();
        activity.findViewById(R.id.btn_save).performClick();
        Waits.until(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(5, store().getAcwrAcuteWindow());
        assertEquals(21, store().getAcwrChronicWindow());
        assertEquals("uncoupled", store().getAcwrCouplingMode());
    }

    /** Defaults touch only the screen and store nothing; sections fold open and shut. */
    @Test
    public void defaultsRangesAndSections() {
        Waits.appStarted();
        AcwrSettingsActivity activity = Robolectric.buildActivity(AcwrSettingsActivity.class).setup().get();
        Waits.settle(300);
        int stored = store().getAcwrAcuteWindow();
        // Picks an acute value that differs from both the stored one and the default 7 (stored 3
        // gives 4, anything else gives 3), so the reset is visible and a stray write would show in
        // the store.
        activity.acuteSlider.setValue(stored == 3 ? 4f : 3f);
        activity.findViewById(R.id.btn_use_scientific_defaults).performClick();
        assertEquals(7f, activity.acuteSlider.getValue(), 0f);
        assertEquals("28 days", activity.chronicValue.getText().toString());
        assertEquals("λ = 0.069", activity.chronicLambda.getText().toString());
        assertTrue(activity.coupledRadio.isChecked());
        // Gives any queued write time to run before checking that the store still holds the
        // original acute window.
        Waits.settle(200);
        assertEquals(stored, store().getAcwrAcuteWindow());

        assertFalse(activity.isFinishing());

        activity.whyHeader.performClick();
        assertEquals(android.view.View.VISIBLE, activity.whyContent.getVisibility());
        activity.whyHeader.performClick();
        assertEquals(android.view.View.GONE, activity.whyContent.getVisibility());
    }
}
