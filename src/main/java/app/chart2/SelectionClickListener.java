/*
 * Handles a click on an entry in a selection sheet, choosing one of two actions by
 * selectedPosition. Position 0 dismisses the dialog and opens method settings for paramValue. Any
 * other position treats paramValue as a mode. A mode change updates the TrimpModeSelector first.
 * Then, when the host MainActivity already holds a dataset and a chart view, it replaces the
 * activity's ChartSettings with a copy carrying the new mode and queues a ChartUpdateRunnable on
 * the AppExecutors executor.
 */
package app.chart2;

import android.view.View;

import app.background.ChartUpdateRunnable;
import app.share.ChartSettings;
import org.cydarel.paiesque.MainActivity;
import app.concurrent.AppExecutors;

public final class SelectionClickListener implements View.OnClickListener {
    public final TrimpModeSelector adapter;
    public final f5.e_2 dialog;
    public final int paramValue;
    public final int selectedPosition;

    /**
     * The argument order matters: the third argument is stored as paramValue and the fourth as
     * selectedPosition, so callers pass the value before the branch selector.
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
                f5.e_2 modalDialog = this.dialog;
                int paramValue = this.paramValue;
                modalDialog.dismiss();
                // The dialog is dismissed before the settings screen opens, and paramValue is
                // passed through unchanged.
                selector.host.activity.openMethodSettings(paramValue);
                break;

            default:
                final TrimpModeSelector adapter = this.adapter;
                f5.e_2 dialog = this.dialog;
                final int mode = this.paramValue;

                // The dialog closes first in every case (the method button cycles without one).
                // Choosing the current mode does nothing else.
                if (dialog != null) dialog.dismiss();
                if (mode != adapter.selectedMode) {
                    // setMode runs even when the activity has no dataset yet, so the selector
                    // reflects the choice regardless of whether the chart can be rebuilt.
                    adapter.setMode(mode);


                    final MainActivity activivty = adapter.host.activity;

                    // Without a current dataset or chart view there is nothing to copy or redraw,
                    // so only the selector changes.
                    if (activivty.currentDataset != null && activivty.chartView != null){
                        // Rebuild chart settings for the new mode

                        boolean newSnapshotMode = (mode == 4);
                        int newPosition = activivty.currentDataset.dateRangeEnd;
                        int savedTestHr = activivty.currentDataset.duration;
                        // Mode 4 forces layerTrimp off and layer7Day on. Every other layer flag,
                        // plus dateRangeEnd and duration, is copied from the current settings.
                        boolean savedFastMode = newSnapshotMode ? false : activivty.currentDataset.layerTrimp;
                        boolean savedSmoothingEnabled = activivty.currentDataset.layerAcwrPol;
                        boolean savedShowLineChart = activivty.currentDataset.layerIntensity;
                        boolean savedShowVariableRange = newSnapshotMode ? true : activivty.currentDataset.layer7Day;
                        boolean savedConvertToTime = activivty.currentDataset.layerRhrDaily;
                        boolean savedShowDebugOverlay = activivty.currentDataset.layerRhrTrends;
                        boolean savedColorValuesByScale = activivty.currentDataset.layerHrvDaily;
                        boolean savedShowRrDebugOverlays = activivty.currentDataset.layerHrvTrends;
                        boolean savedDesaturate = activivty.currentDataset.showPaiTimeLine;

                        // Arguments must follow the ChartSettings constructor order with the mode
                        // first; most are booleans, so a reordering would still compile and swap
                        // layers.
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


                        // The activity's dataset is replaced before the update is queued, so the
                        // runnable and any later reads see the new settings object.
                        activivty.currentDataset = newSettings;
                        AppExecutors appExecutors = AppExecutors.getInstance();
                        ChartSettings settings = activivty.currentDataset;
                        appExecutors.executor.execute(new ChartUpdateRunnable(activivty, settings, 0));
                    }
                }
                break;
        }
    }
}
