/*
 * Checks the first start with data not yet migrated. Main hands off to MigrationActivity, which
 * rebuilds the database and merges two devices whose names differ only in inner whitespace into
 * one. It then opens Main again.
 */
package org.cydarel.paiesque.migration;

import static org.cydarel.paiesque.AppHost.count;
import static org.cydarel.paiesque.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.cydarel.paiesque.AppHost;
import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MigrationActivityTest {

    /** The first start rebuilds paiesque.db, merging devices of one name, then opens Main. */
    @Test
    public void firstStartMergesDevicesByNameAndOpensMain() throws Exception {
        AppHost.phone();
        AppHost.heartRate("Polar H10", 1_765_000_000L, 10, 120);
        AppHost.heartRate("Polar  H10", 1_765_100_000L, 5, 125);
        // As on a phone, an activity that finishes in onCreate goes no further.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // Main finishes during create because the migration flag is not set.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MigrationActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the task before the migration screen starts, so the
        // finished Main does not stay behind it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        MigrationActivity migration = Robolectric.buildActivity(MigrationActivity.class, next).setup().get();
        // Completion is detected through the migration_v1_done preference, with up to ten seconds
        // allowed.
        assertTrue(until(() -> AppHost.app().getSharedPreferences("device_migration", 0).getBoolean("migration_v1_done", false), 10000));
        // Lets the status text update and the follow-up start of Main happen.
        AppHost.settle(500);
        assertEquals("Migration completed.", ((TextView) migration.findViewById(R.id.migration_status)).getText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, count("SELECT COUNT(*) FROM devices"));
        // Every sample must now point at the single remaining device.
        assertEquals(15, count("SELECT COUNT(*) FROM heart_rate_samples WHERE DEVICE_ID = (SELECT _id FROM devices)"));
    }
}
