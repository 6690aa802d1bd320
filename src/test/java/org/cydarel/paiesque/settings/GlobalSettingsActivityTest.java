/*
 * Robolectric tests for the global profile screen. Each test builds GlobalSettingsActivity and
 * waits for its loading to finish. It then drives the views the activity exposes as fields and
 * checks what is shown or what the save wrote to the store from
 * BanisterSettingsActivityTest.store(). Every test first turns the manual profile off, since
 * switching it on hides the RHR card, as the second test shows.
 */
package org.cydarel.paiesque.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import app.trends.PaiesqueDbManager;

import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;
import org.cydarel.paiesque.Waits;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsActivityTest {

    /** Stored profile loads; age, sex, HRmax formula and windows are saved with RESULT_OK. */
    @Test
    public void savesProfile() {
        Waits.appStarted();
        BanisterSettingsActivityTest.store().setManualProfileEnabled(false);
        BanisterSettingsActivityTest.store().setAge(33);
        GlobalSettingsActivity activity = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        // Waiting for the stored 33 makes sure loading has filled the form before it is edited, so
        // loaded values cannot replace the edits below.
        Waits.until(() -> "33".contentEquals(activity.ageInput.getText()));

        activity.ageInput.setText("45");
        activity.findViewById(R.id.btn_female).performClick();
        activity.findViewById(R.id.rb_hrmax_tanaka).performClick();
        activity.acuteWindowSlider.setValue(5f);
        activity.findViewById(R.id.btn_save).performClick();
        // A successful save finishes the activity, so isFinishing marks the point where the store
        // can be read back.
        Waits.until(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(45, BanisterSettingsActivityTest.store().getAge());
        assertEquals("female", BanisterSettingsActivityTest.store().getGender());
        assertEquals("tanaka", BanisterSettingsActivityTest.store().getHrMaxMode());
        assertEquals(5, BanisterSettingsActivityTest.store().getRhrHrvAcuteWindow());
        // Puts the gender back to male, so code reading the store later does not see this test's
        // female.
        BanisterSettingsActivityTest.store().setGender("male");
    }

    /** Age drives the HRmax estimates and must lie in 18–100; the RHR average comes from the device's daily_rhr rows; manual profile hides the cards. */
    @Test
    public void estimatesAgeCheckRhrAverageAndManualProfile() {
        Waits.appStarted();
        BanisterSettingsActivityTest.store().setManualProfileEnabled(false);
        BanisterSettingsActivityTest.store().putStringSetting("recovery_data_source", "same_as_training", "sleep");
        // The database is reached through the application's data manager, so the rows land where
        // the activity reads them.
        SQLiteDatabase db = ((PaiesqueDbManager) ((PaiesqueApplication) RuntimeEnvironment.getApplication()).dataManager.dbManager).getDatabase();
        // Eight rows for device 77: the first four days at 50 bpm, the other four at 60. That
        // averages (4 × 50 + 4 × 60) / 8 = 55 over 8 days, the text awaited below.
        for (int day = 1; day <= 8; day++) {
            ContentValues row = new ContentValues();
            row.put("LOCAL_DATE", 20240100 + day);
            row.put("DEVICE_ID", 77);
            row.put("RHR_VALUE", day <= 4 ? 50 : 60);
            // CONFLICT_REPLACE overwrites a row that collides on a unique key instead of failing
            // the insert.
            db.insertWithOnConflict("daily_rhr", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        }
        GlobalSettingsActivity activity = Robolectric.buildActivity(GlobalSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GlobalSettingsActivity.class).putExtra("DEVICE_ID", 77)).setup().get();
        Waits.settle(500);

        activity.ageInput.setText("40");
        // The expected estimates are fixed numbers for age 40. The Tanaka and Fox views both
        // expect 180 here, so swapping those two views would go unnoticed at this age.
        assertEquals("180", activity.hrmaxTanakaValueView.getText().toString());
        assertEquals("185", activity.hrmaxHuntValueView.getText().toString());
        assertEquals("180", activity.hrmaxFoxValueView.getText().toString());

        // Picking manual first makes the app-calculated click a real change of selection whatever
        // mode was loaded, because clicking an already checked radio button reports no change.
        activity.findViewById(R.id.rb_rhr_manual).performClick();
        activity.findViewById(R.id.rb_rhr_app_calculated).performClick();
        Waits.until(() -> "55 bpm (based on 8 days)".contentEquals(activity.rhrAppValueView.getText()));

        // 17 is one below the accepted 18–100, so the save shows a toast and leaves the activity
        // open.
        activity.ageInput.setText("17");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Age must be between 18 and 100", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.switch_manual_profile).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rhr_card).getVisibility());
        assertEquals(true, activity.findViewById(R.id.et_manual_vt1).isEnabled());
    }

    /** A manual HRmax above the range left by a higher age is pulled into the new range, so the slider still draws. */
    @Test
    public void manualHrmaxFollowsShrinkingRange() {
        Waits.appStarted();
        BanisterSettingsActivityTest.store().setManualProfileEnabled(false);
        BanisterSettingsActivityTest.store().setAge(33);
        GlobalSettingsActivity activity = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        Waits.until(() -> "33".contentEquals(activity.ageInput.getText()));

        activity.findViewById(R.id.rb_hrmax_manual).performClick();
        // At age 18 the manual range reaches at least 224, so setting 224 is accepted.
        activity.ageInput.setText("18");
        activity.hrmaxManualSlider.setValue(224f);
        // Age 60 lowers the top of the range to 210, leaving the set 224 above it.
        activity.ageInput.setText("60");
        // Drawing onto an off-screen 400 × 100 bitmap runs the slider's draw pass, where an
        // out-of-range value would surface. By then the value must have been pulled down to 210.
        activity.hrmaxManualSlider.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(210f, activity.hrmaxManualSlider.getValue(), 0f);
    }
}
