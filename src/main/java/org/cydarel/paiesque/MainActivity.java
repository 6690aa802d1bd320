/*
 * MainActivity is the app's main screen. Until a migration flag is set in preferences, it only
 * redirects to a migration screen. Otherwise it builds the toolbar, swipe-to-refresh, progress and
 * device views, and wires up helpers taken from the application's DataManager. Many collaborators
 * share its public fields, such as currentDevice, currentDataset, legendExpanded and
 * requestCounter. Menu and mode actions start settings screens, document pickers or jobs on the
 * TrendsJobCoordinator, and background work goes to the AppExecutors executor. Background jobs
 * report back through onResult, onRangeResult and onError, which post their work to the UI thread.
 */
package org.cydarel.paiesque;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.emoji2.text.n_2;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.background.ActivityActionTask;
import app.background.BooleanIgnoringConsumer;
import app.background.MainActivityCallbacks;
import app.background.MainActivityRunnable;
import app.background.DeviceListLoader;
import app.callback.ResultCallback;
import app.chart.DayDetailView;
import app.chart2.AnalysisMode;
import app.chart2.ChartController;
import app.chart2.ChartOptions;
import app.chart2.HrvTextFactory;
import app.chart2.TrimpModeSelector;
import app.core.DeviceDao;
import app.core.SettingsStore;
import app.csvimport.CsvExportManager;
import app.device.LegendTask;
import app.dispatch.DialogActionListener;
import app.dispatch.NavButtonController;
import app.dispatch2.DispatchRunnable;
import app.concurrent.AppExecutors;
import app.health.HealthSharingHelper;
import app.health2.SummaryPanel;
import app.heartrate.ui.DeleteHeartRateFragment;
import app.heartrate.ui.ErrorListener;
import app.listeners2.DispatchTask;
import app.log.AppLogger;
import app.devices.DeviceInfo;
import app.share.ChartSettings;
import app.share.ShareJsonBuilder;
import app.trends.BackgroundTask;
import app.trends.CoordinatorState;
import app.trends.DataManager;
import app.trends.PaiesqueDbManager;
import app.trends.StatusNotifier;
import app.trends.TrendsJobCoordinator;
import app.trends.TrendsJobTask;
import app.view.ChartView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.cydarel.paiesque.logging.LogViewerActivity;
import org.cydarel.paiesque.migration.MigrationActivity;
import org.cydarel.paiesque.onboarding.SetupWizardActivity;
import org.cydarel.paiesque.recording.RecordingService;
import org.cydarel.paiesque.settings.AcwrSettingsActivity;
import org.cydarel.paiesque.settings.AcwrSettingsTask;
import org.cydarel.paiesque.settings.BanisterSettingsActivity;
import org.cydarel.paiesque.settings.GlobalSettingsActivity;
import org.cydarel.paiesque.settings.ITrimpSettingsActivity;
import org.cydarel.paiesque.settings.LTTrimpSettingsActivity;
import org.cydarel.paiesque.settings.PAISettingsActivity;
import org.cydarel.paiesque.settings.PolarizedSettingsActivity;
import org.cydarel.paiesque.settings.SleepSettingsActivity;

/**
 * Implements ResultCallback and ErrorListener so that background jobs can report progress, results
 * and errors straight back to this screen.
 */
public class MainActivity extends AppCompatActivity implements ResultCallback, ErrorListener {

    /**
     * Lists the items that onPrepareOptionsMenu disables and retitles while the coordinator is
     * busy. Any item not listed here, such as CSV export, stays enabled during a running job.
     */
    public static final int[] menuItemIds = {
            R.id.menu_import_backup,
            R.id.menu_import_csv,
            R.id.menu_delete_heart_rate,
            R.id.menu_delete_all,
            R.id.menu_setup_wizard,
    };

    public DataManager progressView;
    /**
     * Holds the TrendsJobCoordinator singleton fetched in onCreate. Its isBusy() gates the listed
     * menu items, the setup wizard and the chart redraw in onResume.
     */
    public TrendsJobCoordinator dataManager;

    public long lastSyncTime = -1;

    public boolean initialized;

    /**
     * The application's DataManager. onCreate casts its settingsManager and dbManager, and
     * onActivityResult casts its dbExecutor.
     */
    public DataManager appContainer;
    public ChartView dbHelper;
    public DeviceDao menuHandler;
    public ShareJsonBuilder dataStore;
    public CsvExportManager deviceAdapter;
    public n_2 sessionHelper;

    /**
     * Holds the selected device's display name, or "MERGED_ALL". It stays null until a device list
     * is loaded. It survives recreation through the instance state bundle.
     */
    public String currentDevice;
    public ArrayList deviceList;

    public SwipeRefreshLayout swipeRefreshLayout;
    public DataManager deviceButtonHelper;

    public LinearLayout statusLine;
    public LinearLayout contentLayout;
    public TextView statusText;

    /**
     * Saved across recreation. While false, refreshLegend and refreshLegendIfExpanded do nothing.
     */
    public boolean legendExpanded = false;
    /**
     * Incremented for each legend request, so each LegendTask carries a new id.
     */
    public int requestCounter = 0;

    public HrvTextFactory importHelper;
    public NavButtonController navigationController;
    public ChartController chartView;
    /**
     * May be null, so every use checks for that. Its open flag is passed to LegendTask, and
     * onResume calls refresh() on it.
     */
    public SummaryPanel refreshTimer;
    public DayDetailView statsHelper;
    public TrimpModeSelector methodSelector;
    public ChartView sharedHelper;

    // Set when the coordinator reports a running import, calculation or task; the menu is rebuilt
    // when it changes.
    public boolean pendingFlag;

    public ImageButton leftButton;
    public ImageButton rightButton;

    public MaterialButtonToggleGroup navToggleGroup;
    public MaterialButton btnTrends, btnRecord;

    // Batch progress is only forwarded once every 500 ms
    public long lastProgressTime = 0;

    /**
     * Read from both the UI thread and executor threads. Its methods first copy it into a local
     * variable and then check that copy for null, so the value cannot change between the check and
     * its use.
     */
    public volatile ChartSettings currentDataset;

    /**
     * The launchers are registered as field initializers, so they exist before the activity
     * starts, as the Activity Result API requires. The integer passed to MainActivityCallbacks
     * picks the callback behaviour for each launcher. Every method settings screen reuses this one
     * launcher.
     */
    public final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallbacks(this, 9));

    public final ActivityResultLauncher<Intent> setupResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallbacks(this, 10));

    public final ActivityResultLauncher<Intent> exportBackupLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallbacks(this, 0));

    public final DeviceDao clickListener = new DeviceDao(this);

    public final ActivityResultLauncher<Intent> importBackupLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallbacks(this, 1));

    /**
     * Set to true just before the wizard launches, and saved in the instance state. This stops a
     * recreated activity from starting a second wizard while the first is still open.
     */
    public boolean setupWizardOpen = false;

    public final ActivityResultLauncher<Intent> setupWizardLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallbacks(this, 2));

    /** Asks for the Health Connect permissions (a permission request intent); its result checks them again. */
    public ActivityResultLauncher<Intent> healthPermissionLauncher;

    public final ActivityResultLauncher<Intent> csvImportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallbacks(this, 3));

    // ===== Lifecycle =====

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if migration is needed
        SharedPreferences pref = getSharedPreferences("device_migration", MODE_PRIVATE);
        boolean migrationDone = pref.getBoolean("migration_v1_done", false);

        // Until the flag is true the screen is never built. MigrationActivity replaces the whole
        // task, this activity finishes, and the return skips all view and helper setup, so those
        // fields stay null. When finish() is called in onCreate, Android goes straight to
        // onDestroy without onResume, which is why onDestroy checks navigationController for null.
        if (!migrationDone) {
            // Launch migration activity
            Intent intent = new Intent(this, MigrationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Edge-to-edge is enabled before the layout is set. The insets listener below pads the
        // root view by the system bar insets and then consumes them, so child views do not apply
        // the same insets a second time.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().show();

        AppLogger.debug("MainActivity", "=== MainActivity onCreate ===");

        // Restores state here as well as in onRestoreInstanceState. Only onCreate restores
        // setupWizardOpen. A missing key leaves the field at its default value.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentDevice")) {
                currentDevice = savedInstanceState.getString("currentDevice");
            }
            if (savedInstanceState.containsKey("legendExpanded")) {
                legendExpanded = savedInstanceState.getBoolean("legendExpanded", false);
            }
            setupWizardOpen = savedInstanceState.getBoolean("setupWizardOpen", false);
        }

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, i) -> {
            Insets bars = i.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        appContainer = ((PaiesqueApplication) getApplication()).dataManager;

        // ShareJsonBuilder and HrvTextFactory share a single SettingsStore taken from the
        // application's DataManager.
        SettingsStore settingsStore = (SettingsStore) appContainer.settingsManager;
        dataStore = new ShareJsonBuilder(settingsStore);
        importHelper = new HrvTextFactory(this, settingsStore);
        getApplicationContext();
        sessionHelper = new n_2(this, 5);

        // Registered during onCreate, which is still before the activity starts, so the Activity
        // Result API accepts it.
        healthPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallbacks(this, 5));

        progressView = new DataManager(
                this,
                findViewById(R.id.progress_indicator),
                findViewById(R.id.progress_calculation),
                findViewById(R.id.text_progress_status)
        );

        dataManager = TrendsJobCoordinator.getInstance(this);
        // progressView must be created before this assignment. Its dbExecutor is replaced after
        // construction.
        progressView.dbExecutor = new ActivityActionTask(this, 3);

        dbHelper = new ChartView(this);

        menuHandler = new DeviceDao(9, this);
        // onOptionsItemSelected checks handler.host before most actions, so this assignment is
        // what lets those menu branches act at all.
        menuHandler.host = this;

        deviceAdapter = new CsvExportManager(this, (PaiesqueDbManager) appContainer.dbManager);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new MainActivityCallbacks(this, 6));
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.primaryColor),
                ContextCompat.getColor(this, android.R.color.holo_blue_light),
                ContextCompat.getColor(this, android.R.color.holo_green_light));
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, android.R.color.black));
        // Both values are in pixels: a pull of 250 px triggers a refresh, and the spinner moves
        // between offsets 0 and 100.
        swipeRefreshLayout.setDistanceToTriggerSync(250);
        swipeRefreshLayout.setProgressViewOffset(true, 0, 100);

        deviceButtonHelper = new DataManager(this, findViewById(R.id.device_button), new MainActivityCallbacks(this, 7));

        // Observed with this activity as the lifecycle owner, so the observer is tied to this
        // screen's lifecycle.
        dataManager.state.observe(this, new MainActivityCallbacks(this, 4));

        AppExecutors.getInstance().executor.execute(new ActivityActionTask(this, 5));

        navToggleGroup = findViewById(R.id.nav_toggle_group);
        btnTrends = findViewById(R.id.btn_trends);
        btnRecord = findViewById(R.id.btn_record);
        MaterialButton btnAnalysis = findViewById(R.id.btn_analysis);
        // R.id.btn_trends is passed as the checked button. scheduleUpdate is cancelled in onPause
        // and onDestroy, and scheduled again in every onResume.
        navigationController = new NavButtonController(this, navToggleGroup, btnTrends, btnRecord, btnAnalysis, R.id.btn_trends);
        navigationController.scheduleUpdate();
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (statusLine != null) statusLine.setVisibility(View.VISIBLE);

        // Reloads the device list only when no device is chosen yet and the database file already
        // exists. On a fresh install with no paiesque.db, nothing is loaded here.
        if (currentDevice == null && getDatabasePath("paiesque.db").exists()) {
            loadDevices(null);
        }

        // Rebuilds the chart options from the current dataset when the coordinator is idle, so
        // changes made in a settings screen show after returning. Local copies guard against the
        // volatile field changing during the update.
        if (currentDevice != null && !dataManager.isBusy() && chartView != null && currentDataset != null) {
            ChartController chart = chartView;
            ChartSettings dataset = currentDataset;
            chart.chartOptions = ChartOptions.fromSettings(dataset);
            chart.showLegend = dataset.showPaiTimeLine;
            chart.updateChartView(false, false);
        }

        TrendsJobCoordinator coordinator = dataManager;
        boolean idle;
        // Reads importing and phase under the coordinator's own monitor so that both values come
        // from the same moment. For example, phase WAITING or ERROR, or a running import, makes
        // idle false and queues no TrendsJobTask.
        synchronized (coordinator) {
            idle = !coordinator.importing
                    && coordinator.phase != CoordinatorState.ERROR
                    && coordinator.phase != CoordinatorState.WAITING;
        }

        if (idle) AppExecutors.getInstance().executor.execute(new TrendsJobTask(coordinator, 3));

        refreshLegendIfExpanded();
        if (refreshTimer != null) refreshTimer.refresh();

        if (navToggleGroup != null) {
            // Each resume selects the Trends button again, whichever tab was active before.
            navToggleGroup.check(R.id.btn_trends);
        }
        if (navigationController != null) navigationController.scheduleUpdate();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLogger.debug("MainActivity", "=== MainActivity onSaveInstanceState - activity being destroyed ===");
        // currentDevice is written only when it is non-null. Both restore paths check containsKey,
        // so a missing key leaves the field unchanged.
        if (currentDevice != null) outState.putString("currentDevice", currentDevice);
        outState.putBoolean("legendExpanded", legendExpanded);
        outState.putBoolean("setupWizardOpen", setupWizardOpen);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onStart and restores only currentDevice and legendExpanded. It then reloads
        // the device list with no follow-up callback.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("currentDevice")) {
            currentDevice = savedInstanceState.getString("currentDevice");
        }
        if (savedInstanceState.containsKey("legendExpanded")) {
            legendExpanded = savedInstanceState.getBoolean("legendExpanded", false);
        }
        loadDevices(null);
    }

    @Override
    public final void onPause() {
        // Cancels the scheduled navigation update before the activity pauses, so it does not run
        // while the screen is in the background.
        if (navigationController != null) navigationController.cancelUpdate();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (navigationController != null) navigationController.cancelUpdate();
        AppLogger.debug("MainActivity", "MainActivity onDestroy");
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The redraw is posted to the chart container's queue, so it runs on the UI thread after
        // the current configuration handling finishes. Nothing happens if the chart was never
        // created.
        if (chartView != null) chartView.chartContainer.post(new DispatchRunnable(20, this.chartView));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.debug("MainActivity", "onActivityResult - request: " + requestCode + ", result: " + resultCode);
        if (resultCode != RESULT_OK) {
            AppLogger.debug("MainActivity", "Activity returned not OK");
            return;
        }
        switch (requestCode) {
            case 1002:
                AppLogger.debug("MainActivity", "Settings returned (handled by launcher)");
                return;
            case 1003:
                AppLogger.debug("MainActivity", "Returned from HealthConnectActivity (menu)");
                if (data != null && data.getBooleanExtra("sync_now", false)) {
                    AppLogger.debug("MainActivity", "User requested sync from menu");
                    AppLogger.debug("MainActivity", "=== performFullHealthConnectSync ===");
                    // The availability check runs on the UI thread and only posts a status message
                    // on failure. The permission check itself runs on its own named thread, with
                    // syncTask passed along to continue the work.
                    if (!HealthSharingHelper.isAvailable(((n_2) appContainer.dbExecutor).a)) {
                        progressView.postStatus("Health Connect is not available on this phone");
                        return;
                    }
                    ActivityActionTask syncTask = new ActivityActionTask(this, 21);
                    new Thread(new DeviceListLoader(this, syncTask, 1), "hc-permission-check").start();
                } else if (data != null && data.getBooleanExtra("restore_backup", false)) {
                    // The same backup picker and import as the menu's Import backup.
                    onOptionsItemSelected(((Toolbar) findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_import_backup));
                }
                break;
            case 1004:
                AppLogger.debug("MainActivity", "Returned from SleepSettingsActivity");
                // Recalculates only when a device is selected and the database file exists.
                // Without both, the result is just logged.
                if (currentDevice != null && getDatabasePath("paiesque.db").exists()) {
                    AppLogger.debug("MainActivity", "Sleep settings may have changed - triggering recalculation");
                    startPaiCalculation();
                    return;
                }
                break;
            default:
                AppLogger.debug("MainActivity", "Unknown request code: " + requestCode);
                return;
        }
    }

    // ===== Devices =====

    public final int getDeviceIdForCurrentDevice() {
        String device = currentDevice;
        if (device == null) {
            AppLogger.debug("MainActivity", "getDeviceIdForCurrentDevice: currentDevice is null");
            return -1;
        }
        if (!device.equals("MERGED_ALL") && deviceList != null) {
            ArrayList devices = ((PaiesqueDbManager) appContainer.dbManager).readDevices();
            AppLogger.debug("MainActivity", "Looking for device: " + currentDevice);
            int deviceId = -1;
            for (Object entry : devices) {
                DeviceInfo info = (DeviceInfo) entry;
                String displayName = info.getDisplayName();
                long id = info.id;
                AppLogger.debug("MainActivity", "Checking device: id=" + id + ", displayName=" + displayName);
                if (displayName.equals(currentDevice)) {
                    deviceId = (int) id;
                    AppLogger.debug("MainActivity", "Found matching device: id=" + deviceId);
                    break;
                }
            }
            if (deviceId == -1) {
                AppLogger.warn("MainActivity", "No matching device found for: " + currentDevice);
            }
            return deviceId;
        }
        return -1;
    }

    /**
     * Runs DeviceListLoader in mode 2 on the shared executor. onLoaded may be null, as it is for
     * the calls from onResume and onRestoreInstanceState.
     */
    public final void loadDevices(Runnable onLoaded) {
        AppLogger.debug("MainActivity", "=== loadDevicesAndUpdateSpinner ===");
        AppExecutors.getInstance().executor.execute(new DeviceListLoader(this, onLoaded, 2));
    }

    // ===== Menu handling =====

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Items count as locked only when the coordinator exists and reports busy.
        boolean locked = dataManager != null && dataManager.isBusy();

        for (int menuItemId : menuItemIds) {
            MenuItem item = menu.findItem(menuItemId);
            if (item == null) continue;

            String currentTitle = String.valueOf(item.getTitle());
            // Removes the suffix before applying it again, so repeated prepare calls never stack
            // it. For example, "Import CSV" plus the suffix goes back to "Import CSV", and the
            // suffix is added once more only if the coordinator is still locked.
            if (!currentTitle.endsWith(" (when the status line is gone)")) {
                // do nothing
            } else {
                currentTitle = currentTitle.substring(0, currentTitle.length() - " (when the status line is gone)".length());
            }

            item.setEnabled(!locked);
            if (locked) {
                item.setTitle(currentTitle + " (when the status line is gone)");
            } else {
                item.setTitle(currentTitle);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The method settings items all go through settingsLauncher, so every one of them returns
        // through the same callback.
        if (id == R.id.menu_cheng_settings) {
            Intent intent = new Intent(this, LTTrimpSettingsActivity.class);
            settingsLauncher.launch(intent);
            return true;
        }
        if (id == R.id.menu_banister_settings) {
            Intent intent = new Intent(this, BanisterSettingsActivity.class);
            settingsLauncher.launch(intent);
            return true;
        }
        if (id == R.id.menu_itrimp_settings) {
            Intent intent = new Intent(this, ITrimpSettingsActivity.class);
            settingsLauncher.launch(intent);
            return true;
        }
        if (id == R.id.menu_pai_settings) {
            Intent intent = new Intent(this, PAISettingsActivity.class);
            settingsLauncher.launch(intent);
            return true;
        }
        if (id == R.id.menu_polarized_settings) {
            Intent intent = new Intent(this, PolarizedSettingsActivity.class);
            settingsLauncher.launch(intent);
            return true;
        }
        if (id == R.id.menu_ewma_acwr_settings) {
            Intent intent = new Intent(this, AcwrSettingsActivity.class);
            settingsLauncher.launch(intent);
            return true;
        }

        if (id == R.id.menu_export_csv) {
            AppLogger.debug("MainActivity", "=== exportCsvData CALLED ===");

            // Passes a working label, a BackgroundTask and a BooleanIgnoringConsumer to the
            // coordinator. The label names the job and the task does the export.
            dataManager.runWorking(
                    "Exporting CSV files",
                    new BackgroundTask(1, this),
                    new BooleanIgnoringConsumer()
            );
            return true;
        }

        // Returns true in every case, so the item is always consumed. A busy coordinator or an
        // active recording blocks the wizard with a toast, and setupWizardOpen stops a second
        // launch.
        if (id == R.id.menu_setup_wizard) {
            if (dataManager.isBusy()) {
                Toast.makeText(this, "Please wait until the import or calculation has finished.", Toast.LENGTH_LONG).show();
                return true;
            }
            if (RecordingService.recordingActive) {
                Toast.makeText(this, "The setup assistant is not available while a recording runs.", Toast.LENGTH_LONG).show();
                return true;
            }
            if (!setupWizardOpen) {
                setupWizardOpen = true;
                Intent intent = new Intent(this, SetupWizardActivity.class);
                setupWizardLauncher.launch(intent);
            }
            return true;
        }

        // The remaining items go through menuHandler. host is this activity, set in onCreate. When
        // host is null, heart info, help and logs fall back to handler.activity, and the other
        // items do nothing but still return true.
        DeviceDao handler = menuHandler;
        MainActivity activity = (MainActivity) handler.activity;
        int selectedId = item.getItemId();

        if (selectedId == R.id.action_heart_info) {
            MainActivity host = (MainActivity) handler.host;
            if (host != null) {
                // Opens the profile without scrolling to the trend windows. openProfile2 itself
                // refuses while no device is loaded.
                host.openProfile2(false);
                return true;
            }
            activity.startActivity(new Intent(activity, GlobalSettingsActivity.class));
            return true;
        }
        if (selectedId == R.id.action_sleep_settings) {
            // Request codes 1004 and 1003 are handled in onActivityResult.
            activity.startActivityForResult(new Intent(activity, SleepSettingsActivity.class), 1004);
            return true;
        }
        if (selectedId == R.id.menu_health_connect) {
            activity.startActivityForResult(new Intent(activity, HealthConnectActivity.class), 1003);
            return true;
        }
        if (selectedId == R.id.menu_export_backup) {
            MainActivity host = (MainActivity) handler.host;
            if (host != null) {
                // The name follows the pattern yyyyMMdd_HHmmss: eight date digits, an underscore
                // and six time digits. A backup made at 14:05:09 therefore ends in _140509.db.
                String fileName = "Paiesque_Backup_"
                        + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".db";
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/x-sqlite3");
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                host.exportBackupLauncher.launch(intent);
            }
            return true;
        }
        if (selectedId == R.id.menu_import_backup) {
            MainActivity host = (MainActivity) handler.host;
            if (host != null) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"application/x-sqlite3", "application/octet-stream", "application/vnd.sqlite3",
                                "application/sqlite3"});
                host.importBackupLauncher.launch(intent);
            }
            return true;
        }
        if (selectedId == R.id.menu_import_csv) {
            MainActivity host = (MainActivity) handler.host;
            if (host != null) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/csv");
                intent.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"text/csv", "text/comma-separated-values"});
                host.csvImportLauncher.launch(intent);
            }
            return true;
        }
        if (selectedId == R.id.menu_delete_all) {
            if ((MainActivity) handler.host != null) {
                // Nothing is deleted here. Deletion runs only from the positive button's
                // DialogActionListener, and the null Cancel listener just dismisses the dialog.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle("Delete All Data");
                builder.setMessage("Are you sure you want to delete ALL data? This action cannot be undone.");
                builder.setPositiveButton("Delete", new DialogActionListener(1, handler));
                builder.setNegativeButton("Cancel", null);
                builder.show();
            }
            return true;
        }
        if (selectedId == R.id.menu_help) {
            MainActivity host = (MainActivity) handler.host;
            if (host != null) {
                host.startActivity(new Intent(host, HelpActivity.class));
                return true;
            }
            activity.startActivity(new Intent(activity, HelpActivity.class));
            return true;
        }
        if (selectedId == R.id.menu_view_logs) {
            MainActivity host = (MainActivity) handler.host;
            if (host != null) {
                host.startActivity(new Intent(host, LogViewerActivity.class));
                return true;
            }
            activity.startActivity(new Intent(activity, LogViewerActivity.class));
            return true;
        }
        if (selectedId == R.id.menu_delete_heart_rate) {
            MainActivity host = (MainActivity) handler.host;
            if (host != null) {
                new DeleteHeartRateFragment().show(host.getSupportFragmentManager(), "DeleteHeartRateDialog");
            }
            return true;
        }
        if (selectedId != R.id.menu_report_bug) {
            // Returning false for an unknown id leaves the item to the framework's default
            // handling.
            return false;
        }
        MainActivity host = (MainActivity) handler.host;
        if (host != null) {
            // startActivity throws when no app can handle ACTION_VIEW, so a toast is shown instead
            // of the app crashing.
            try {
                host.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://issues.example/app/issues")));
            } catch (Exception e) {
                Toast.makeText(host, R.string.toast_no_browser, Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    // ===== Result/error handlers =====

    @Override
    public final void onResult(int flag, String message) {
        // Can be called from any thread. It posts the update to the UI thread of the activity held
        // in progressView's context.
        DataManager progress = progressView;
        ((MainActivity) progress.context).runOnUiThread(new AcwrSettingsTask(progress, message, flag, 7));
    }

    @Override
    public final void onRangeResult(int current, int total, String message) {
        long now = System.currentTimeMillis();
        // For example, calls at 0 ms, 300 ms and 600 ms after a forwarded update: the 300 ms call
        // is dropped and the 600 ms call is forwarded. Dropped calls are discarded, not queued for
        // later.
        if ((now - lastProgressTime) < 500) return;
        lastProgressTime = now;

        dataManager.updateWorkingProgress(current, total, message);
        AppLogger.debug("MainActivity", "Batch progress: " + message);
    }

    @Override
    public final void onError(String message) {
        AppLogger.error("MainActivity", "=== onError CALLED: " + message + " ===");
        // Three UI-thread posts run in order: the error status, then stopping the refresh spinner,
        // then ActivityActionTask mode 8.
        DataManager progress = progressView;
        ((MainActivity) progress.context).runOnUiThread(new StatusNotifier(progress, message, 1));
        runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));
        runOnUiThread(new ActivityActionTask(this, 8));
    }

    // ===== Profile / settings navigation =====

    public final void openSettingsFor(AnalysisMode mode) {
        // METHOD does nothing while no dataset is loaded. SLEEP uses request code 1004, so
        // returning with RESULT_OK triggers a recalculation in onActivityResult.
        switch (mode) {
            case METHOD -> {
                if (currentDataset != null) {
                    openMethodSettings(currentDataset.trimpMethod);
                }
            }
            case ACWR -> {
                Intent intent = new Intent(this, AcwrSettingsActivity.class);
                settingsLauncher.launch(intent);
            }
            case POLARIZED -> {
                Intent intent = new Intent(this, PolarizedSettingsActivity.class);
                settingsLauncher.launch(intent);
            }
            case PROFILE -> {
                openProfile2(true);
            }
            case SLEEP -> {
                startActivityForResult(new Intent(this, SleepSettingsActivity.class), 1004);
            }
        }
    }

    public final void openMethodSettings(int mode) {
        // Maps 1 to LTTrimp, 3 to iTRIMP and 4 to PAI. Any other value, for example 2 or 0, opens
        // the Banister settings.
        Class<?> activityClass = switch (mode) {
            case 1 -> LTTrimpSettingsActivity.class;
            case 3 -> ITrimpSettingsActivity.class;
            case 4 -> PAISettingsActivity.class;
            default -> BanisterSettingsActivity.class;
        };

        Intent intent = new Intent(this, activityClass);
        settingsLauncher.launch(intent);
    }

    public final void openProfile2(boolean scrollToTrendWindows) {
        // Only posts a status message while no device is selected. The intent is built here but
        // launched by DispatchTask on the executor. The scroll extra is added only when requested.
        if (currentDevice == null) {
            progressView.postStatus("The profile opens once a device with data is loaded.");
            return;
        }
        AppLogger.debug("MainActivity", "openProfile() - currentDevice: " + currentDevice);

        final Intent intent = new Intent(this, GlobalSettingsActivity.class);
        if (scrollToTrendWindows) {
            intent.putExtra("scroll_to_trend_windows", true);
        }
        AppExecutors.getInstance().executor.execute(new DispatchTask(this, 13, intent));
    }

    // ===== Legend / toolbar =====

    public final void refreshLegendIfExpanded() {
        if (legendExpanded) {
            refreshLegend();
        }
    }

    /**
     * Does nothing while no dataset is loaded. Otherwise it queues MainActivityRunnable in mode 2
     * with a flag that is true only when trimpMethod equals 4.
     */
    public final void applyPaiModeAsync() {
        ChartSettings dataset = currentDataset;
        if (dataset == null) {
            return;
        }
        // Mode 4 is the PAI method
        boolean paiMode = dataset.trimpMethod == 4;
        AppExecutors.getInstance().executor.execute(new MainActivityRunnable(this, paiMode, 2));
    }

    /**
     * Sets the app name as the title and clears any subtitle.
     */
    public final void resetToolbarTitle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_name);
            getSupportActionBar().setSubtitle(null);
        }
    }

    public final void refreshLegend() {
        // For example, when requestCounter is 3, this request gets id 4, and a LegendTask still
        // running with id 3 can be recognised as outdated. panelEnabled is false when the panel is
        // missing or closed.
        if (legendExpanded) {
            ChartSettings dataset = currentDataset;
            if (dataset != null) {
                // Each request gets a new id so that outdated results can be told apart
                int requestId = ++requestCounter;
                SummaryPanel panel = refreshTimer;
                boolean panelEnabled = panel != null && panel.open;
                AppExecutors.getInstance().executor.execute(new LegendTask(this, dataset, panelEnabled, requestId));
            }
        }
    }

    // ===== PAI Calculation =====

    public final void startPaiCalculation() {
        // Hands the calculation to the coordinator. This method itself does not check
        // currentDevice.
        AppLogger.debug("MainActivity", "=== startPaiCalculation CALLED (currentDevice: " + currentDevice + ") ===");
        dataManager.startCalculation();
    }

}
