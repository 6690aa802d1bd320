/*
 * Drives SettingsActivity by typing into its fields and clicking its buttons. It then checks the
 * zone table, the max HR field, toasts, the activity result and the stored settings. Each test
 * waits for the app to start before building the activity. The store() helper reaches the settings
 * through the application's data manager.
 */
package org.cydarel.paiesque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import app.core.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsStore store() {
        return (SettingsStore) ((PaiesqueApplication) RuntimeEnvironment.getApplication()).dataManager.settingsManager;
    }

    /**
     * Reads the text in column 1 of the given table row.
     */
    private static String zoneRow(SettingsActivity activity, int row) {
        return ((TextView) ((TableRow) activity.zoneTable.getChildAt(row)).getChildAt(1)).getText().toString();
    }

    /** The zone table follows the heart rates; a formula fills max HR from age and sex; save stores the choices. */
    @Test
    public void zonesFormulaAndSave() {
        Waits.appStarted();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.restingHrInput.setText("60");
        activity.maxHrInput.setText("180");
        // Resting 60 and max 180 give a reserve of 120. Row 1 is 60 + 0.5·120 = 120 to 60 +
        // 0.6·120 = 132, and row 5 is 60 + 0.9·120 = 168 to 180.
        assertEquals("120 - 132 bpm", zoneRow(activity, 1));
        assertEquals("168 - 180 bpm", zoneRow(activity, 5));

        activity.findViewById(R.id.maxHrFormula).performClick();
        assertEquals(View.VISIBLE, activity.manualAgePanel.getVisibility());
        activity.findViewById(R.id.formulaHunt).performClick();
        activity.ageInput.setText("40");
        // Typing the age alone recalculates max HR with the chosen formula, giving 185 for age 40.
        assertEquals("185", activity.maxHrInput.getText().toString());

        activity.findViewById(R.id.saveButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Heart-rate zones saved", ShadowToast.getTextOfLatestToast());
        assertEquals("formula", store().getString("max_hr_mode", ""));
        assertEquals("hunt", store().getFormulaId());
        assertEquals(40, store().getInt("age", 0));
        assertEquals(185, store().getHrMaxManualValue());
    }

    /** Gulati is for women: for a man it warns and uses Tanaka; for a woman it gives 206 − 0.88·age. */
    @Test
    public void gulatiOnlyForWomen() {
        Waits.appStarted();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.maxHrFormula).performClick();
        // Selection 0 is treated as a man here and 1 as a woman, as the test's doc comment
        // describes.
        activity.genderSpinner.setSelection(0);
        activity.findViewById(R.id.formulaGulati).performClick();
        activity.ageInput.setText("40");
        // 180 is the Tanaka result for age 40, used in place of Gulati.
        assertEquals("180", activity.maxHrInput.getText().toString());
        assertEquals("The Gulati formula applies to women only; Tanaka is used instead.", ShadowToast.getTextOfLatestToast());
        activity.genderSpinner.setSelection(1);
        // Lets the spinner's selection listener run before the field is read.
        Waits.settle(100);
        // 206 − 0.88·40 = 170.8, shown as 170, so the value is cut down rather than rounded.
        assertEquals("170", activity.maxHrInput.getText().toString());
    }
}
