package app.chart2;

import android.view.View;

import app.background.ChartUpdateRunnable;
import app.share.ChartSettings;
import org.cydarel.paiesque.MainActivity;
import app.concurrent.AppExecutors;

/**
 * Handles taps in the mode sheet. A selectedPosition of 0 opens the method settings for
 * paramValue; any other position treats paramValue as a new mode.
 */
public final class SelectionClickListener implements View.OnClickListener {
    public final TrimpModeSelector adapter;
    public final f5.e_2 dialog;
    public final int paramValue;
    public final int selectedPosition;

    /**
     * The third argument becomes paramValue and the fourth becomes selectedPosition.
     */
    public SelectionClickListener(TrimpModeSelector trimpModeSelector, f5.e_2 bottomSheetDialog, int i, int param) {
        this.selectedPosition = param;
        this.adapter = trimpModeSelector;
        this.dialog = bottomSheetDialog;
        this.paramValue = i;
    }

    @Override
    public final void onClick(View v) {
        switch (this.selectedPosition) {
            case 0:
                TrimpModeSelector selector = this.adapter;
                g.y_2 modalDialog = this.dialog;
                int paramValue = this.paramValue;
                modalDialog.dismiss();
                selector.host.activity.openMethodSettings(paramValue);
                break;

            default:
                final TrimpModeSelector adapter = this.adapter;
                g.y_2 dialog = this.dialog;
                final int mode = this.paramValue;

                // The dialog closes first in every case. Choosing the current mode does nothing
                // else.
                dialog.dismiss();
                if (mode != adapter.selectedMode) {
                    adapter.setMode(mode);


                    final MainActivity activivty = adapter.host.activity;

                    // Without a dataset or chart, only the selector's mode changes.
                    if (activivty.currentDataset != null && activivty.chartView != null){
                        // Rebuild chart settings for the new mode

                        boolean newSnapshotMode = (mode == 4);
                        int newPosition = activivty.currentDataset.position;
                        int savedTestHr = activivty.currentDataset.testHr;
                        boolean savedFastMode = newSnapshotMode ? false : activivty.currentDataset.fastMode;
                        boolean savedSmoothingEnabled = activivty.currentDataset.smoothingEnabled;
                        boolean savedShowLineChart = activivty.currentDataset.showLineChart;
                        boolean savedShowVariableRange = newSnapshotMode ? true : activivty.currentDataset.showVariableRange;
                        boolean savedConvertToTime = activivty.currentDataset.convertToTime;
                        boolean savedShowDebugOverlay = activivty.currentDataset.showDebugOverlay;
                        boolean savedColorValuesByScale = activivty.currentDataset.colorValuesByScale;
                        boolean savedShowRrDebugOverlays = activivty.currentDataset.showRrDebugOverlays;
                        boolean savedDesaturate = activivty.currentDataset.desaturate;

                        ChartSettings newSettings = new ChartSettings(
                                mode,
                                newPosition,
                                savedTestHr,
                                savedFastMode,
                                savedSmoothingEnabled,
                                savedShowLineChart,
                                savedShowVariableRange,
                                savedConvertToTime,
                                savedShowDebugOverlay,
                                savedColorValuesByScale,
                                savedShowRrDebugOverlays,
                                savedDesaturate
                        );


                        // currentDataset is replaced before the update starts, so the task
                        // receives the new settings.
                        activivty.currentDataset = newSettings;
                        AppExecutors appExecutors = AppExecutors.getInstance();
                        ChartSettings settings = activivty.currentDataset;
                        // The chart update is handed to AppExecutors' executor rather than run
                        // inside the click handler.
                        appExecutors.executor.execute(new ChartUpdateRunnable(activivty, settings, 0));
                    }
                }
                break;
        }
    }
}
