/*
 * Robolectric tests for SleepSettingsActivity's sleep window, recovery source and RHR algorithm
 * choices. Setting the time pickers updates the shown duration and warning at once. An invalid
 * window is refused on save with a toast and the activity stays open, while a valid save finishes
 * it with RESULT_OK. Values go through the store reached with
 * BanisterSettingsActivityTest.store().
 */
package org.cydarel.paiesque.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.Waits;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SleepSettingsActivityTest {

    /** The stored window loads; the edited window, recovery source and RHR algorithm are saved with RESULT_OK. */
    @Test
    public void savesSleepWindow() {
        Waits.appStarted();
        // 01:00 to 07:30 is 6 h 30 min, the duration checked once loading is done.
        BanisterSettingsActivityTest.store().setSleepWindow(1, 0, 7, 30);
        SleepSettingsActivity activity = Robolectric.buildActivity(SleepSettingsActivity.class).setup().get();
        // The end minute turning 30 signals that the stored window has reached the pickers.
        Waits.until(() -> activity.endPicker.getMinute() == 30);
        assertEquals("Window: 6 h 30 min", activity.durationText.getText().toString());

        // 00:00 to 05:00 lasts 5 h, above the 3-hour minimum, so the save goes through; the start
        // minute stays at the loaded 0.
        activity.startPicker.setHour(0);
        activity.endPicker.setHour(5);
        activity.endPicker.setMinute(0);
        activity.findViewById(R.id.rb_same_as_training).performClick();
        activity.findViewById(R.id.rb_rhr_percentile).performClick();
        activity.findViewById(R.id.btnSaveSleepTime).performClick();
        Waits.until(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, BanisterSettingsActivityTest.store().getSleepStartHour());
        assertEquals(5, BanisterSettingsActivityTest.store().getSleepEndHour());
        assertEquals(0, BanisterSettingsActivityTest.store().getSleepEndMinute());
        assertEquals("same_as_training", BanisterSettingsActivityTest.store().getRecoveryDataSource());
        // percentile must be read back; the reset test shows sustained is the default choice.
        assertEquals("percentile", BanisterSettingsActivityTest.store().getStringSetting("rhr_algorithm", "sustained"));
    }

    /** Overnight and short windows are refused with a warning; reset restores 00:00–06:00; back closes the screen. */
    @Test
    public void windowRulesResetAndBack() {
        Waits.appStarted();
        ActivityController<SleepSettingsActivity> controller = Robolectric.buildActivity(SleepSettingsActivity.class).setup();
        SleepSettingsActivity activity = controller.get();
        Waits.settle(500);
        // 22:00 to 06:00 crosses midnight and brings up the overnight warning.
        activity.startPicker.setHour(22);
        activity.endPicker.setHour(6);
        assertEquals(View.VISIBLE, activity.warningText.getVisibility());
        assertTrue(activity.warningText.getText().toString().startsWith("Overnight windows are not supported"));
        // 04:00 to 06:30 lasts 2 h 30 min, short of the 3-hour minimum, and the warning states the
        // current length.
        activity.startPicker.setHour(4);
        activity.startPicker.setMinute(0);
        activity.endPicker.setHour(6);
        activity.endPicker.setMinute(30);
        assertEquals("Sleep window must be at least 3 hours. Current: 2 h 30 min.", activity.warningText.getText().toString());
        // While the window is invalid, the save shows a toast instead of finishing.
        activity.findViewById(R.id.btnSaveSleepTime).performClick();
        assertEquals("Invalid sleep times. Please check your inputs.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Reset restores 00:00–06:00 and the always-all and sustained choices, and hides the
        // warning.
        activity.findViewById(R.id.btnResetDefault).performClick();
        assertEquals(0, activity.startPicker.getHour());
        assertEquals(6, activity.endPicker.getHour());
        assertTrue(activity.alwaysAllButton.isChecked());
        assertTrue(activity.rhrSustainedButton.isChecked());
        assertEquals(View.GONE, activity.warningText.getVisibility());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
