/*
 * Checks that Health Connect's permissions-rationale intent, addressed to this app's package,
 * resolves to HealthConnectPermissionsRationaleActivity. It also checks that the activity finishes
 * as soon as it is created.
 */
package org.cydarel.paiesque.data.healthconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthConnectPermissionsRationaleActivityTest {

    /** Health Connect's rationale intent reaches the screen, which closes at once. */
    @Test
    public void rationaleIntentOpensAndCloses() {
        Intent rationale = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first matching activity. get(0) throws when nothing declares the action, which
        // fails the test.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(rationale, 0).get(0);
        assertEquals(HealthConnectPermissionsRationaleActivity.class.getName(), info.activityInfo.name);

        HealthConnectPermissionsRationaleActivity activity = Robolectric.buildActivity(HealthConnectPermissionsRationaleActivity.class,
                rationale.setClassName(info.activityInfo.packageName, info.activityInfo.name)).create().get();
        assertTrue(activity.isFinishing());
    }
}
