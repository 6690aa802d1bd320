/*
 * Shows a screen for Health Connect permissions and the actions around them. onCreate inflates the
 * layout and finds its text views and buttons. It gives each button its own
 * HealthConnectClickListener holding this activity, and registers a permission launcher whose
 * result goes to PermissionResultConsumer. A DispatchRunnable holding the activity then runs on a
 * private single-thread executor. onDestroy shuts that executor down, and the action-bar up arrow
 * finishes the activity as cancelled.
 */
package org.cydarel.paiesque;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.emoji2.text.n_2;

import app.background.HealthConnectClickListener;
import app.background.PermissionResultConsumer;
import androidx.appcompat.app.AppCompatActivity;
import app.dispatch2.DispatchRunnable;
import app.health.HealthSharingHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Standalone activity for requesting Health Connect permissions.
 */
public class HealthConnectActivity extends AppCompatActivity
    {
    public static final int RESULT_NONE = RESULT_CANCELED;  // Same as RESULT_CANCELED
    /**
     * Owned by this activity instance, so tasks submitted here run one at a time, in submission
     * order, on a single thread that lives until onDestroy shuts it down.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public TextView availabilityText;
    public TextView permissionsText;
    public TextView deviceCountText;
    public Button skipButton;
    public Button requestPermissionsButton;
    public Button syncNowButton;
    public Button openHealthConnectButton;
    public Button restoreBackupButton;
    public n_2 emojiHelper;
    /**
     * Assigned in onCreate from HealthSharingHelper and null before that; it is the only handle
     * this class keeps for launching the permission request.
     */
    public ActivityResultLauncher permissionLauncher;

    @Override
    public final void onCreate(android.os.Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_connect);

        if (getSupportActionBar() != null)
            {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Health Connect Permissions");
            }

        // Initialize views
        availabilityText = findViewById(R.id.tv_availability);
        permissionsText = findViewById(R.id.tv_permissions);
        deviceCountText = findViewById(R.id.tv_device_count);
        requestPermissionsButton = findViewById(R.id.btn_request_permissions);
        syncNowButton = findViewById(R.id.btn_sync_now);
        openHealthConnectButton = findViewById(R.id.btn_open_health_connect);
        ProgressBar syncProgress = findViewById(R.id.progress_bar);
        restoreBackupButton = findViewById(R.id.btn_restore_backup);
        skipButton = findViewById(R.id.btn_skip);

        // Setup button listeners
        requestPermissionsButton.setOnClickListener( new HealthConnectClickListener(this, 0));

        syncNowButton.setOnClickListener( new HealthConnectClickListener(this, 1));

        openHealthConnectButton.setOnClickListener( new HealthConnectClickListener(this, 2));

        restoreBackupButton.setOnClickListener( new HealthConnectClickListener(this, 3));

        skipButton.setOnClickListener( new HealthConnectClickListener(this, 4));

        emojiHelper = new n_2(this, 5);


        // Permission launcher using HealthSharingHelper
        permissionLauncher = HealthSharingHelper.registerHealthPermissionLauncher(this, new PermissionResultConsumer(this));

        // Submitted last, so every field above is assigned before the task starts; handing it to
        // the executor makes those writes visible on the executor's thread.
        backgroundExecutor.execute(new DispatchRunnable(2, this));
        }

    @Override
    public final void onDestroy()
        {
        // shutdown rather than shutdownNow, so a task that is running or queued still finishes,
        // while later submissions are rejected.
        super.onDestroy();
        // Shutdown background executor
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown())
            backgroundExecutor.shutdown();
        }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
        {
        // This is the up arrow enabled in onCreate; it finishes with RESULT_CANCELED, and any
        // other menu item falls through to the superclass.
        if (item.getItemId() == android.R.id.home)
            {
            // Set result to CANCELED
            setResult(RESULT_CANCELED);
            finish();
            return true;
            }
        return super.onOptionsItemSelected(item);
        }
    }
