/*
 * Applies a Health Connect status snapshot to the screen's views: availability, a
 * HealthPermissionStatus, the granted permission strings and a count. Availability sets the Yes/No
 * title, and the status ordinal sets the subtitle and the grant and sync buttons. When Health
 * Connect is unavailable, the grant button is then overridden to offer installing it. The code
 * touches views, so it has to run on the main thread.
 */
package app.transfer;

import app.health.lambda.HealthPermissionStatus;

import java.util.Set;

import org.cydarel.paiesque.HealthConnectActivity;

public final class PermissionStatusUpdater implements Runnable {
    public final HealthConnectActivity activity;
    public final boolean available;
    public final HealthPermissionStatus status;
    public final Set grantedPermissions;
    public final int count;

    public PermissionStatusUpdater(HealthConnectActivity healthConnectActivity, boolean available, HealthPermissionStatus status, Set grantedPermissions, int count) {
        this.activity = healthConnectActivity;
        this.available = available;
        this.status = status;
        this.grantedPermissions = grantedPermissions;
        this.count = count;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean z = this.available;
        HealthPermissionStatus healthPermissionStatus = this.status;
        int i = this.count;
        HealthConnectActivity healthConnectActivity = this.activity;
        // Availability gives a green "Yes" or a red "No", and further down it also decides whether
        // the open button is enabled.
        if (z) {
            healthConnectActivity.titleText.setText("Yes");
            healthConnectActivity.titleText.setTextColor(healthConnectActivity.getColor(android.R.color.holo_green_dark));
        } else {
            healthConnectActivity.titleText.setText("No");
            healthConnectActivity.titleText.setTextColor(healthConnectActivity.getColor(android.R.color.holo_red_dark));
        }
        // The branches test the enum's ordinal, so reordering the HealthPermissionStatus constants
        // changes which text appears. An ordinal above 3 leaves the subtitle and both buttons as
        // they were.
        int ordinal = healthPermissionStatus.ordinal();
        Set set = this.grantedPermissions;
        // Ordinals 0 and 1 always disable sync. For ordinals 2 and 3, sync needs both the
        // heart-rate and heart-rate-variability read permissions in the granted set, so a set
        // holding only READ_HEART_RATE leaves sync disabled even under "Granted".
        if (ordinal == 0) {
            healthConnectActivity.subtitleText.setText("N/A");
            healthConnectActivity.subtitleText.setTextColor(healthConnectActivity.getColor(android.R.color.darker_gray));
            healthConnectActivity.grantPermissionsButton.setEnabled(false);
            healthConnectActivity.syncNowButton.setEnabled(false);
        } else if (ordinal == 1) {
            healthConnectActivity.subtitleText.setText("Not Granted");
            healthConnectActivity.subtitleText.setTextColor(healthConnectActivity.getColor(android.R.color.holo_red_dark));
            healthConnectActivity.grantPermissionsButton.setEnabled(true);
            healthConnectActivity.grantPermissionsButton.setText("Grant Permissions");
            healthConnectActivity.syncNowButton.setEnabled(false);
        } else if (ordinal == 2) {
            healthConnectActivity.subtitleText.setText("Partial");
            healthConnectActivity.subtitleText.setTextColor(healthConnectActivity.getColor(android.R.color.holo_orange_dark));
            healthConnectActivity.grantPermissionsButton.setEnabled(true);
            healthConnectActivity.grantPermissionsButton.setText("Grant Missing Permissions");
            boolean zContains = set.contains("android.permission.health.READ_HEART_RATE");
            boolean zContains2 = set.contains("android.permission.health.READ_HEART_RATE_VARIABILITY");
            healthConnectActivity.syncNowButton.setEnabled(zContains && zContains2);
        } else if (ordinal == 3) {
            healthConnectActivity.subtitleText.setText("Granted");
            healthConnectActivity.subtitleText.setTextColor(healthConnectActivity.getColor(android.R.color.holo_green_dark));
            healthConnectActivity.grantPermissionsButton.setEnabled(false);
            healthConnectActivity.grantPermissionsButton.setText("Permissions Granted");
            boolean zContains3 = set.contains("android.permission.health.READ_HEART_RATE");
            boolean zContains4 = set.contains("android.permission.health.READ_HEART_RATE_VARIABILITY");
            healthConnectActivity.syncNowButton.setEnabled(zContains3 && zContains4);
        }
        // The count is shown as plain text: 5 becomes "5".
        healthConnectActivity.statusText.setText(String.valueOf(i));
        healthConnectActivity.openHealthConnectButton.setEnabled(z);
        // This runs after the status branch, so it overrides it. Without Health Connect, the grant
        // button is always enabled, relabelled and rewired to action 5, which opens the store
        // listing.
        if (!z) {
            healthConnectActivity.grantPermissionsButton.setEnabled(true);
            healthConnectActivity.grantPermissionsButton.setText("Install Health Connect");
            healthConnectActivity.grantPermissionsButton.setOnClickListener(new HealthConnectClickListener(healthConnectActivity, 5));
        }
        // Restore and skip are enabled in every state, whether Health Connect is available or not.
        healthConnectActivity.restoreBackupButton.setEnabled(true);
        healthConnectActivity.skipButton.setEnabled(true);
    }
}
