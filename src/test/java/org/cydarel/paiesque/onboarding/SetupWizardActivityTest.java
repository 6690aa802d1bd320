package org.cydarel.paiesque.onboarding;

import static org.cydarel.paiesque.AppHost.settings;
import static org.cydarel.paiesque.AppHost.tap;
import static org.cydarel.paiesque.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.cydarel.paiesque.AppHost;
import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardActivityTest {

    /** The first start after the migration: Main opens the setup assistant; its controller. */
    private static ActivityController<SetupWizardActivity> firstStart(MainActivity[] main) throws Exception {
        AppHost.phone();
        AppHost.app().getSharedPreferences("device_migration", Context.MODE_PRIVATE).edit().putBoolean("migration_v1_done", true).commit();
        main[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(until(() -> shadowOf(main[0]).peekNextStartedActivityForResult() != null, 5000));
        Intent wizard = shadowOf(main[0]).peekNextStartedActivityForResult().intent;
        assertEquals(SetupWizardActivity.class.getName(), wizard.getComponent().getClassName());
        return Robolectric.buildActivity(SetupWizardActivity.class, wizard).setup();
    }

    /** The wizard's result goes back to Main, as the system hands it on. */
    private static void finish(MainActivity main, SetupWizardActivity wizard) {
        assertTrue(wizard.isFinishing());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
    }

    /** A3: quick setup with a chest strap only; Start stores the profile and the recommended method. */
    @Test
    public void quickSetupStoresTheProfileAndMethod() throws Exception {
        MainActivity[] main = new MainActivity[1];
        SetupWizardActivity wizard = firstStart(main).get();
        View screen = wizard.getWindow().getDecorView();
        tap(screen, "Quick setup");
        tap(screen, "Record with a chest strap only");
        tap(screen, "Next");
        AppHost.settle(300);
        tap(screen, "Female");
        tap(screen, "Next");
        AppHost.settle(300);
        assertTrue(AppHost.texts(screen).contains("Age 40 · female · resting HR 60 bpm"));
        tap(screen, "Start");
        finish(main[0], wizard);

        assertTrue(until(settings()::isFirstRunComplete, 5000));
        assertEquals("female", settings().getGlobalGender());
        assertEquals("4", settings().getStringSetting("chart_trimp_method", null));
        assertTrue(until(() -> "PAI-like".equals(((TextView) main[0].findViewById(R.id.method_button)).getText().toString()), 5000));
    }

    /** Skip asks first; "Skip" then keeps the defaults and marks the first run done. */
    @Test
    public void skipKeepsTheDefaultsAndEndsTheFirstRun() throws Exception {
        MainActivity[] main = new MainActivity[1];
        SetupWizardActivity wizard = firstStart(main).get();
        tap(wizard.getWindow().getDecorView(), "Skip");
        AppHost.settle(300);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(dialog, "Continue setup");
        AppHost.settle(300);
        assertFalse(wizard.isFinishing());
        String gender = settings().getGlobalGender();
        tap(wizard.getWindow().getDecorView(), "Skip");
        AppHost.settle(300);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Skip");
        AppHost.settle(300);
        finish(main[0], wizard);
        assertTrue(until(settings()::isFirstRunComplete, 5000));
        assertEquals(gender, settings().getGlobalGender());
    }
}
