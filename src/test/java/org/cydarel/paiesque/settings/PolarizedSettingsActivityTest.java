/*
 * Robolectric tests for PolarizedSettingsActivity: the low, moderate and high split, the pattern
 * choice and the intensity week window. The split sits on a two-thumb range slider whose first
 * value is the low share. The save check reads the high share as 100 minus the second value, so a
 * polarized 80/5/15 corresponds to thumbs at 80 and 85. The window controls are reached through
 * intensityWindowsBinder.
 */
package org.cydarel.paiesque.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.Touch;
import org.cydarel.paiesque.Waits;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PolarizedSettingsActivityTest {

    /** A pattern, the week window and its length are saved with RESULT_OK. */
    @Test
    public void savesPatternAndWindow() {
        Waits.appStarted();
        // An 8-day week is stored so that its label text can be awaited as the sign of loading.
        BanisterSettingsActivityTest.store().putIntSetting(8, "intensity_week_days", "global");
        PolarizedSettingsActivity activity = Robolectric.buildActivity(PolarizedSettingsActivity.class).setup().get();
        Waits.until(() -> activity.intensityWindowsBinder.weekLabel.getText().toString().equals("Week: 8 days"));

        // Choosing polarized sets the shares to 80, 5 and 15, checked after the save.
        activity.findViewById(R.id.rb_polarized).performClick();
        assertEquals("80%", activity.lowValueText.getText().toString());
        // The second option selects the week window, stored as week, and firstSlider sets its
        // length to 10 days.
        activity.intensityWindowsBinder.secondOption.performClick();
        activity.intensityWindowsBinder.firstSlider.setValue(10f);
        activity.findViewById(R.id.btn_save).performClick();
        Waits.until(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(80.0, BanisterSettingsActivityTest.store().getPolarizedTargetLow(), 0.01);
        assertEquals(5.0, BanisterSettingsActivityTest.store().getPolarizedTargetModerate(), 0.01);
        assertEquals(15.0, BanisterSettingsActivityTest.store().getPolarizedTargetHigh(), 0.01);
        assertEquals(10, BanisterSettingsActivityTest.store().getIntensityWeekDays());
        assertEquals("week", BanisterSettingsActivityTest.store().getIntensityTargetWindow());
    }

    /** Defaults give pyramidal; a drag below 20 % is pulled back and reads as custom; a split out of range is refused. */
    @Test
    public void defaultsClampAndRangeCheck() {
        Waits.appStarted();
        PolarizedSettingsActivity activity = Robolectric.buildActivity(PolarizedSettingsActivity.class).setup().get();
        // A fixed wait lets loading finish before the defaults are applied.
        Waits.settle(500);
        // The scientific defaults select pyramidal with a 20% moderate share.
        activity.findViewById(R.id.btn_use_scientific_defaults).performClick();
        assertEquals(R.id.rb_pyramidal, activity.patternGroup.getCheckedRadioButtonId());
        assertEquals("20%", activity.moderateValueText.getText().toString());

        // A low share of 10 is pulled back to the 20% minimum. The shares then match no named
        // pattern, so the group switches to custom.
        Touch.slide(activity.rangeSlider, 10f);
        assertEquals(20f, activity.rangeSlider.getValues().get(0), 0.01f);
        assertEquals("20%", activity.lowValueText.getText().toString());
        assertEquals(R.id.rb_custom, activity.patternGroup.getCheckedRadioButtonId());

        // Thumbs at 70 and 97 give a high share of 100 − 97 = 3%, which the save refuses with a
        // toast naming it.
        activity.rangeSlider.setValues(70f, 97f);
        activity.findViewById(R.id.btn_save).performClick();
        Waits.settle(300);
        assertEquals("High zone target out of range: 3%", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
