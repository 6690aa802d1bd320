/*
 * Handles clicks on the Health Connect screen's buttons, choosing the behaviour by the action
 * number fixed at construction. Action 0 launches the activity's permission request with the set
 * returned by emojiHelper.j(). Actions 1, 3 and 4 each finish the screen with RESULT_OK and one
 * boolean extra ("sync_now", "restore_backup" or "skip") for the caller to read. Action 2 opens
 * Health Connect through HealthSharingHelper. Any other value opens the store listing for the
 * Health Connect package.
 */
package app.background;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.util.HashSet;

import org.cydarel.paiesque.HealthConnectActivity;

import app.health.HealthSharingHelper;
import app.log.AppLogger;

/** Click handlers for the buttons of {@link HealthConnectActivity}, selected by {@code action}. */
public final class HealthConnectClickListener implements View.OnClickListener {
    /**
     * Values 0 to 4 have their own branches; every other value, negative or larger, falls to the
     * default branch that opens the store listing.
     */
    public final int action;
    public final HealthConnectActivity activity;
    public HealthConnectClickListener(HealthConnectActivity o, int i) {
        action =i;
        activity =o;
    }
    @Override public final void onClick(View v) {
        switch (action) {
            case 0: {
                HashSet permissions;
                permissions = activity.emojiHelper.j();
                activity.permissionLauncher.launch(permissions);
                break;
            }
            case 1: {
                int i=HealthConnectActivity.RESULT_NONE;
                AppLogger.debug("HealthConnectActivity",
                        "Sync Now pressed - returning to MainActivity");
                Intent intent=new Intent();
                // Each finishing branch sets only its own extra, so the calling screen can tell
                // which button closed this one.
                intent.putExtra("sync_now",true);
                // The result must be set before finish(), or the caller receives no data.
                activity.setResult(Activity.RESULT_OK,intent);
                activity.finish();
                break;
            }
            case 2: {
                int i=HealthConnectActivity.RESULT_NONE;
                try {
                    // Any exception from building or starting the intent, such as no app handling
                    // it, becomes a short toast instead of a crash.
                    activity.startActivity(HealthSharingHelper.createHealthConnectIntent(activity));
                } catch (Exception e) {
                    Toast.makeText(activity,"Cannot open Health Connect",Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 3: {
                int i=HealthConnectActivity.RESULT_NONE;
                AppLogger.debug("HealthConnectActivity",
                        "Restore from Backup pressed - returning to MainActivity");
                Intent intent=new Intent();
                intent.putExtra("restore_backup",true);
                activity.setResult(Activity.RESULT_OK,intent);
                activity.finish();
                break;
            }
            case 4: {
                int i=HealthConnectActivity.RESULT_NONE;
                AppLogger.debug("HealthConnectActivity",
                        "Skip pressed - returning to MainActivity");
                Intent intent=new Intent();
                intent.putExtra("skip",true);
                activity.setResult(Activity.RESULT_OK,intent);
                activity.finish();
                break;
            }
            default: {
                int i=HealthConnectActivity.RESULT_NONE;
                try {
                    Intent intent=new Intent(Intent.ACTION_VIEW);
                    // The market: scheme needs an installed store app; if startActivity throws,
                    // the catch retries with the https form of the same listing.
                    intent.setData(Uri.parse("market://details?id=com.google.android.apps.healthdata"));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    // No store app: open the store page in a browser
                    Intent intent=new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"));
                    activity.startActivity(intent);
                }
                break;
            }
        }
    }
}
