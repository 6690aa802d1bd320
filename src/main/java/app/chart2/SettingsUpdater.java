/*
 * Rebuilds the current ChartSettings from the states of eight switches and hands the result to a
 * background chart update. It reads the dataset held by MainActivity and copies over the fields
 * the switches don't control. It stores the new settings back on the activity, then queues a
 * ChartUpdateRunnable on the background executor. Check listeners call run after each switch
 * change.
 */
package app.chart2;

import android.widget.CompoundButton;

import app.background.ActivityHolder;
import app.background.ChartUpdateRunnable;
import app.chart.InsightSupplier;
import app.concurrent.AppExecutors;
import app.share.ChartSettings;
import app.view.ChartView;
import ui.LabResultsSwitch;
import org.cydarel.paiesque.MainActivity;

public final class SettingsUpdater implements Runnable {
    public final ChartView controller;
    public final LabResultsSwitch firstToggle;
    public final LabResultsSwitch secondToggle;
    public final LabResultsSwitch thirdToggle;
    public final LabResultsSwitch fourthToggle;
    public final LabResultsSwitch fifthToggle;
    public final LabResultsSwitch sixthToggle;
    public final LabResultsSwitch seventhToggle;
    public final LabResultsSwitch eighthToggle;

    @Override
    public final void run() {
        ChartView controller = this.controller;
        // Only the second toggle is null-checked later; all the others must be non-null, or
        // isChecked throws.
        CompoundButton first = this.firstToggle;
        CompoundButton second = this.secondToggle;
        CompoundButton third = this.thirdToggle;
        CompoundButton fourth = this.fourthToggle;
        CompoundButton fifth = this.fifthToggle;
        CompoundButton sixth = this.sixthToggle;
        CompoundButton seventh = this.seventhToggle;
        CompoundButton eighth = this.eighthToggle;
        ChartSettings chartSettings = ((MainActivity) ((InsightSupplier) controller.insightSupplier).source).currentDataset;
        // Before any dataset exists, toggling changes nothing and schedules no update.
        if (chartSettings == null) {
            return;
        }
        ActivityHolder holder = (ActivityHolder) controller.activityHolder;
        // The second toggle may be absent; its previous value is kept then.
        ChartSettings updated = new ChartSettings(chartSettings.trimpMethod, chartSettings.dateRangeEnd, chartSettings.duration, first.isChecked(), second != null ? second.isChecked() : chartSettings.layerAcwrPol, third.isChecked(), fourth.isChecked(), fifth.isChecked(), sixth.isChecked(), seventh.isChecked(), eighth.isChecked(), chartSettings.showPaiTimeLine);
        // Stored before the update is queued, so the next toggle builds on these settings rather
        // than the old ones.
        holder.activity.currentDataset = updated;
        MainActivity mainActivity = holder.activity;
        // The chart is recomputed off the calling thread with the new settings; the last argument
        // is 1.
        AppExecutors.getInstance().backgroundExecutor.execute(new ChartUpdateRunnable(mainActivity, updated, 1));
    }

    public SettingsUpdater(ChartView controller, LabResultsSwitch firstToggle, LabResultsSwitch secondToggle, LabResultsSwitch thirdToggle, LabResultsSwitch fourthToggle, LabResultsSwitch fifthToggle, LabResultsSwitch sixthToggle, LabResultsSwitch seventhToggle, LabResultsSwitch eighthToggle) {
        this.controller = controller;
        this.firstToggle = firstToggle;
        this.secondToggle = secondToggle;
        this.thirdToggle = thirdToggle;
        this.fourthToggle = fourthToggle;
        this.fifthToggle = fifthToggle;
        this.sixthToggle = sixthToggle;
        this.seventhToggle = seventhToggle;
        this.eighthToggle = eighthToggle;
    }
}
