/*
 * Robolectric test of ZoneAnalysisActivity: zone ranges drawn from the stored resting and maximum
 * heart rates, and an insights section that a header click opens and closes.
 */
package org.cydarel.paiesque.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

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
public class ZoneAnalysisActivityTest {

    /** Zone ranges come from the stored heart rates; the insights header folds its content open and shut. */
    @Test
    public void zonesAndInsightsToggle() {
        Waits.appStarted();
        // The store is taken from the application's data manager, the same object the activity
        // reads.
        SettingsStore store = (SettingsStore) ((PaiesqueApplication) RuntimeEnvironment.getApplication()).dataManager.settingsManager;
        store.setManualProfileEnabled(false);
        // Manual modes make the stored 60 and 180 the rates used, a reserve of 180 − 60 = 120.
        store.setGlobalRhrMode("manual");
        store.setHrMaxMode("manual");
        store.setRestingHeartRate(60);
        store.setHrMaxManualValue(180);
        ZoneAnalysisActivity activity = Robolectric.buildActivity(ZoneAnalysisActivity.class).setup().get();
        Waits.settle(500);
        // The texts fit bounds on the reserve: 60 + 0.5 × 120 = 120 starts the zone, and 131 is
        // one below 60 + 0.6 × 120 = 132.
        assertEquals("120-131", ((TextView) activity.findViewById(R.id.zone50High)).getText().toString());
        // 60 + 0.9 × 120 = 168 starts the top zone; only the first four characters are compared,
        // leaving its upper end unchecked.
        assertEquals("168-", ((TextView) activity.findViewById(R.id.zone90Low)).getText().toString().substring(0, 4));

        assertEquals(View.GONE, activity.contentLayout.getVisibility());
        activity.headerLayout.performClick();
        assertEquals(View.VISIBLE, activity.contentLayout.getVisibility());
        // When the section is open, the expand icon is turned 180 degrees.
        assertEquals(180f, activity.expandIcon.getRotation(), 0f);
        activity.headerLayout.performClick();
        assertEquals(View.GONE, activity.contentLayout.getVisibility());
    }
}
