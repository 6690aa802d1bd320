/*
 * Applies the result of an earlier check to one of two activities, chosen by the constructor that
 * built the task. For the setup wizard it sets the Health Connect step's status text and allow
 * button. For the main screen it wires up the chart, summary panel, day details and layers menu,
 * restores the expanded legend, and offers to save or discard an interrupted recording. It then
 * either continues normal start-up or opens the setup assistant once. The two boolean fields mean
 * different things in each kind.
 */
package app.listeners2;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.button.MaterialButton;

import app.background.ActionClickListener;
import app.background.ActivityActionTask;
import app.background.ActivityHolder;
import app.background.MainActivityCallbacks;
import app.background.RecordingDialogListener;
import app.background.ResultHandler;
import app.chart.DayDetailView;
import app.chart.InsightSupplier;
import app.chart2.ChartController;
import app.chart2.ChartDataRepository;
import app.chart2.ChartOptions;
import app.chart2.TrimpModeSelector;
import app.chat.ChatSyncManager;
import app.core.SettingsStore;
import app.device.RecordingRepository;
import app.health2.SummaryPanel;
import app.log.AppLogger;
import app.view.ChartView;
import app.task.LabelFormatter;
import app.trends.PaiesqueDbManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;
import org.cydarel.paiesque.onboarding.SetupWizardActivity;

/**
 * Runs on the UI thread: either shows the Health Connect status in the setup
 * wizard or finishes setting up the main screen.
 */
public final class UiUpdateTask implements Runnable {
    public final AppCompatActivity host;
    public final int kind;
    public final Object payload;
    /**
     * In kind 0 this holds whether Health Connect is available; in kind 1 it holds whether an
     * interrupted recording exists.
     */
    public final boolean unfinishedRecording;
    /**
     * In kind 0 a true value makes the step show access as allowed; in kind 1 it says whether
     * first-run setup is already complete.
     */
    public final boolean firstRunDone;

    public UiUpdateTask(SetupWizardActivity host, LabelFormatter payload,
                        boolean unfinishedRecording, boolean firstRunDone) {
        this.kind = 0;
        this.host = host;
        this.payload = payload;
        this.unfinishedRecording = unfinishedRecording;
        this.firstRunDone = firstRunDone;
    }

    public UiUpdateTask(MainActivity host, boolean unfinishedRecording, RecordingRepository payload,
                        boolean firstRunDone) {
        this.kind = 1;
        this.host = host;
        this.unfinishedRecording = unfinishedRecording;
        this.payload = payload;
        this.firstRunDone = firstRunDone;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                SetupWizardActivity activity = (SetupWizardActivity) host;
                LabelFormatter checker = (LabelFormatter) payload;
                boolean hcAvailable = unfinishedRecording;
                boolean syncDisabled = firstRunDone;
                // The wizard may have closed while the check was running; in that case its views
                // are left alone.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                HealthConnectStep step = (HealthConnectStep) checker.target;
                if (step.statusText == null) return;
                // Availability is checked first: when Health Connect is missing, the button is
                // disabled whatever the second flag says.
                if (!hcAvailable) {
                    step.statusText.setText("Health Connect is not available on this phone.");
                    step.allowButton.setEnabled(false);    // nothing to trigger
                } else if (syncDisabled) {
                    step.statusText.setText("\u2713 Access allowed");
                    step.allowButton.setEnabled(false);
                } else {
                    step.statusText.setText("Access not allowed yet");
                    step.allowButton.setEnabled(true);
                }
                break;
            }
            default: {
                MainActivity activity = (MainActivity) host;
                boolean hasUnfinished = unfinishedRecording;
                RecordingRepository repo = (RecordingRepository) payload;
                boolean firstRun = firstRunDone;
        FrameLayout chartContainer = activity.findViewById(R.id.chart_container);
        // These views are looked up whether or not a dataset exists, because the legend code
        // further down uses statusLine, statusText and contentLayout in both cases.
        activity.methodSelector = new TrimpModeSelector(activity, activity.findViewById(R.id.method_button), new ActivityHolder(activity));
        activity.leftButton = activity.findViewById(R.id.btn_zoom_in);
        activity.rightButton = activity.findViewById(R.id.btn_zoom_out);
        activity.statusLine = activity.findViewById(R.id.legend_container);
        activity.contentLayout = activity.findViewById(R.id.legend_content);
        activity.statusText = activity.findViewById(R.id.legend_header);
        activity.statusText.setOnClickListener(new ActionClickListener(activity, 0));

        // Without a current dataset the chart, summary and layers setup is skipped entirely, and
        // chartView is not assigned here.
        if (activity.currentDataset != null) {
            int mode = activity.currentDataset.trimpMethod;

            // Create chart controller
            activity.chartView = new ChartController(activity, chartContainer,
                    new ChartDataRepository((PaiesqueDbManager) activity.appContainer.dbManager),
                    activity.dataStore, activity.currentDataset);

            // Set up zoom buttons
            activity.leftButton.setOnClickListener(new ActionClickListener(activity, 1));
            activity.rightButton.setOnClickListener(new ActionClickListener(activity, 2));

            MaterialButton summaryBtn = activity.findViewById(R.id.summary_button);
            ViewGroup summaryContainer = activity.findViewById(R.id.summary_container);
            PaiesqueDbManager db = (PaiesqueDbManager) activity.appContainer.dbManager;
            // Summary-source role: the chart repository, the database, the chart style and the
            // settings (read back by ChartTask as context, running, pending and listeners).
            ChatSyncManager summarySource = new ChatSyncManager(new ChartDataRepository(db), db,
                    activity.dataStore, (SettingsStore) activity.appContainer.settingsManager);
            // The summary source builds its own ChartDataRepository on the same database rather
            // than using the chart controller's.
            activity.refreshTimer = new SummaryPanel(activity, summaryBtn, summaryContainer,
                    summarySource, new ActivityActionTask(activity, 15));
            activity.statsHelper = new DayDetailView(activity, (PaiesqueDbManager) activity.appContainer.dbManager,
                    activity.dataStore, (SettingsStore) activity.appContainer.settingsManager,
                    new ResultHandler(activity, 2), new ResultHandler(activity, 3));
            // The callbacks and the stats source are attached only after statsHelper exists, since
            // the LabelFormatter wraps it.
            activity.chartView.host = new MainActivityCallbacks(activity, 8);
            activity.chartView.statsSource = new LabelFormatter(15, activity.statsHelper);

            activity.methodSelector.setMode(mode);

            // Set up chart layer menu
            View layersBtn = activity.findViewById(R.id.layers_button);
            InsightSupplier insightSupplier = new InsightSupplier(4, activity);
            ActivityHolder activityHolder = new ActivityHolder(activity);
            ChartView layersMenu = new ChartView();
            // The menu's labels and collaborators are set field by field before its click listener
            // is created; the menu is also kept in activity.dbHelper.
            layersMenu.loadLabel = "Load 7/28";
            layersMenu.restingHrLabel = "Resting HR trend 7/28";
            layersMenu.hrvLabel = "HRV trend 7/28";
            layersMenu.activity = activity;
            layersMenu.insightSupplier = insightSupplier;
            layersMenu.activityHolder = activityHolder;
            layersBtn.setContentDescription("Chart layers");
            TooltipCompat.setTooltipText(layersBtn, "Layers");
            layersBtn.setOnClickListener(new com.google.android.material.datepicker.s_2(11, layersMenu));
            activity.dbHelper = layersMenu;

            // Load recording history into chart controller
            activity.applyPaiModeAsync();

            // Apply initial chart settings
            ChartController chart = activity.chartView;
            // Options and the legend flag are set first, and the redraw comes last so that it uses
            // them.
            chart.chartOptions = ChartOptions.fromSettings(activity.currentDataset);
            chart.showLegend = activity.currentDataset.showPaiTimeLine;
            chart.updateChartView(false, false);
        }

        AppLogger.debug("MainActivity", "Calculation listener setup complete");

        // When the legend was left expanded, it is reopened with the up-arrow header and its
        // content is refreshed.
        if (activity.legendExpanded) {
            activity.statusLine.setVisibility(View.VISIBLE);
            activity.statusText.setText("\u25b2 LEGEND & INTERPRETATION");
            activity.contentLayout.setVisibility(View.VISIBLE);
            activity.refreshLegend();
        }

        // Save and Discard each pass the repository to RecordingDialogListener with a different
        // kind; this dialog appears whether or not first-run setup is done.
        if (hasUnfinished) {
            new AlertDialog.Builder(activity)
                .setTitle("Unfinished Recording")
                .setMessage("A previous recording was interrupted. What would you like to do?")
                .setPositiveButton("Save", new RecordingDialogListener(activity, repo, 0))
                .setNegativeButton("Discard", new RecordingDialogListener(activity, repo, 1))
                .show();
        }

        // A true value here means setup has already been completed, so devices are loaded;
        // otherwise the setup assistant is opened.
        if (firstRun) {
            AppLogger.debug("MainActivity", "First-run already complete, starting normal operation");
            activity.loadDevices(new ActivityActionTask(activity, 7));
        } else {
            // First start: open the setup assistant.
            AppLogger.debug("MainActivity", "=== startInitializationFlow: setup assistant ===");
            // "setupWizardOpen" keeps the wizard from being launched more than once.
            if (!activity.setupWizardOpen) {
                // Nothing in this task clears the flag again once it is set.
                activity.setupWizardOpen = true;
                activity.setupWizardLauncher.launch(new Intent(activity, SetupWizardActivity.class));
            }
        }
                break;
            }
        }
    }
}
