/*
 * Dispatches the Health Connect screen's buttons by an action code fixed at construction. Action 0
 * launches the activity's permissions request. Actions 1, 3 and 4 end the screen with result -1
 * (Activity.RESULT_OK) and a single true boolean extra that tells the caller which button was
 * pressed. Action 2 opens the intent built for the activity, and any other code opens the Health
 * Connect store listing.
 */
package app.transfer;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import c0.Q_2;
import c0.S_2;
import app.log.AppLogger;

import java.util.Set;

import org.cydarel.paiesque.HealthConnectActivity;

public final class HealthConnectClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final HealthConnectActivity activity;

    public HealthConnectClickListener(HealthConnectActivity healthConnectActivity, int i) {
        this.action = i;
        this.activity = healthConnectActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        HealthConnectActivity healthConnectActivity = this.activity;
        switch (this.action) {
            case 0: {
                Object companion = a0.a_2.a;
                // The request holds three entries: two produced from the Q_2 and S_2 class
                // references, plus the literal history-read permission. They reach
                // permissionsLauncher as the Set returned for them.
                String[] permissions = new String[3];
                v1.q_2 reflectionFactory = v1.p_2.a;
                permissions[0] = U.g.F(reflectionFactory.b(Q_2.class));
                permissions[1] = U.g.F(reflectionFactory.b(S_2.class));
                permissions[2] = "android.permission.health.READ_HEALTH_DATA_HISTORY";
                Set setOf = j1.i_2.g0(permissions);
                healthConnectActivity.permissionsLauncher.launch(setOf);
                break;
            }
            case 1: {
                AppLogger.info("HealthConnectActivity", "Sync Now pressed - returning to MainActivity");
                Intent intent = new Intent();
                // Only "sync_now" is set here; "restore_backup" and "skip" below follow the same
                // pattern, so the receiver has to check each key. finish() directly after
                // setResult delivers this result to the caller.
                intent.putExtra("sync_now", true);
                healthConnectActivity.setResult(-1, intent);
                healthConnectActivity.finish();
                break;
            }
            case 2: {
                try {
                    healthConnectActivity.startActivity(U.g.x(healthConnectActivity));
                } catch (Exception e) {
                    Toast.makeText(healthConnectActivity, "Cannot open Health Connect", 0).show();
                }
                break;
            }
            case 3: {
                AppLogger.info("HealthConnectActivity", "Restore from Backup pressed - returning to MainActivity");
                Intent intent = new Intent();
                intent.putExtra("restore_backup", true);
                healthConnectActivity.setResult(-1, intent);
                healthConnectActivity.finish();
                break;
            }
            case 4: {
                AppLogger.info("HealthConnectActivity", "Skip pressed - returning to MainActivity");
                Intent intent = new Intent();
                intent.putExtra("skip", true);
                healthConnectActivity.setResult(-1, intent);
                healthConnectActivity.finish();
                break;
            }
            default: {
                try {
                    // The market: scheme is tried first, and the https store page is used only if
                    // starting it throws. Exceptions from the fallback startActivity propagate out
                    // of onClick.
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("market://details?id=com.google.android.apps.healthdata"));
                    healthConnectActivity.startActivity(intent);
                } catch (Exception e) {
                    // Fall back to the web store page
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"));
                    healthConnectActivity.startActivity(intent);
                }
                break;
            }
        }
    }
}
