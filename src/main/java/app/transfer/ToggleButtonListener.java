/*
 * Flips one of the chart's boolean display toggles on each click, choosing which one by the action
 * code. Each branch reads the current ChartSettings, inverts one field and mirrors it on a
 * button's selected state. It then stores a rebuilt ChartSettings with the other fields copied,
 * regenerates the chart and refreshes the legend. Actions 3 and 4 keep toggleD and toggleF from
 * being on together, with modelButton showing toggleF.
 */
package app.transfer;

import android.view.View;

import com.google.android.material.button.MaterialButton;

import app.data.ChartSettings;

import org.cydarel.paiesque.MainActivity;

public final class ToggleButtonListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    /**
     * The button whose selected state this listener sets; for action 4 it is the button cleared
     * when toggleF turns on.
     */
    public final MaterialButton button;

    public ToggleButtonListener(MainActivity mainActivity, MaterialButton materialButton, int i) {
        this.action = i;
        this.activity = mainActivity;
        this.button = materialButton;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                // Cases 0 (toggleH), 1 (toggleI), 2 (toggleJ), 5 (toggleE) and default (toggleG)
                // follow one pattern. Only the position of the inverted value in the constructor
                // call differs, so the argument order must match ChartSettings' parameters
                // exactly.
                ChartSettings settings = mainActivity.settingsController.getSettings();
                boolean toggleH = settings.toggleH;
                boolean newToggleH = !toggleH;
                // The button state is set from the new value before storing: toggleH false gives a
                // selected button and a stored true.
                this.button.setSelected(newToggleH);
                ChartSettings updated = new ChartSettings(settings.methodId, settings.endDate, settings.duration, settings.toggleD, settings.toggleE, settings.toggleF, settings.toggleG, newToggleH, settings.toggleI, settings.toggleJ, settings.toggleK);
                // In every branch the new settings are stored before regenerateChart and
                // refreshLegendIfExpanded run, in that order.
                mainActivity.settingsController.updateSettings(updated);
                mainActivity.chartView.regenerateChart();
                mainActivity.refreshLegendIfExpanded();
                break;
            case 1:
                ChartSettings settings2 = mainActivity.settingsController.getSettings();
                boolean toggleI = settings2.toggleI;
                boolean newToggleI = !toggleI;
                this.button.setSelected(newToggleI);
                ChartSettings updated2 = new ChartSettings(settings2.methodId, settings2.endDate, settings2.duration, settings2.toggleD, settings2.toggleE, settings2.toggleF, settings2.toggleG, settings2.toggleH, newToggleI, settings2.toggleJ, settings2.toggleK);
                mainActivity.settingsController.updateSettings(updated2);
                mainActivity.chartView.regenerateChart();
                mainActivity.refreshLegendIfExpanded();
                break;
            case 2:
                ChartSettings settings3 = mainActivity.settingsController.getSettings();
                boolean toggleJ = settings3.toggleJ;
                boolean newToggleJ = !toggleJ;
                this.button.setSelected(newToggleJ);
                ChartSettings updated3 = new ChartSettings(settings3.methodId, settings3.endDate, settings3.duration, settings3.toggleD, settings3.toggleE, settings3.toggleF, settings3.toggleG, settings3.toggleH, settings3.toggleI, newToggleJ, settings3.toggleK);
                mainActivity.settingsController.updateSettings(updated3);
                mainActivity.chartView.regenerateChart();
                mainActivity.refreshLegendIfExpanded();
                break;
            case 3:
                ChartSettings settings4 = mainActivity.settingsController.getSettings();
                boolean toggleD = settings4.toggleD;
                boolean newToggleD = !toggleD;
                this.button.setSelected(newToggleD);
                // Turning toggleD on clears modelButton. toggleF is written as false whichever way
                // toggleD moves, so from D=false, F=true a click stores D=true, F=false.
                if (!toggleD) {
                    mainActivity.modelButton.setSelected(false);
                }
                ChartSettings updated4 = new ChartSettings(settings4.methodId, settings4.endDate, settings4.duration, newToggleD, settings4.toggleE, false, settings4.toggleG, settings4.toggleH, settings4.toggleI, settings4.toggleJ, settings4.toggleK);
                mainActivity.settingsController.updateSettings(updated4);
                mainActivity.chartView.regenerateChart();
                mainActivity.refreshLegendIfExpanded();
                break;
            case 4:
                ChartSettings settings5 = mainActivity.settingsController.getSettings();
                boolean toggleF = settings5.toggleF;
                boolean newToggleF = !toggleF;
                // modelButton mirrors toggleF, turning F on deselects this listener's button, and
                // toggleD is always stored false here. Example: D=true, F=false becomes D=false,
                // F=true, with modelButton selected and button cleared.
                mainActivity.modelButton.setSelected(newToggleF);
                if (!toggleF) {
                    this.button.setSelected(false);
                }
                ChartSettings updated5 = new ChartSettings(settings5.methodId, settings5.endDate, settings5.duration, false, settings5.toggleE, newToggleF, settings5.toggleG, settings5.toggleH, settings5.toggleI, settings5.toggleJ, settings5.toggleK);
                mainActivity.settingsController.updateSettings(updated5);
                mainActivity.chartView.regenerateChart();
                // Only this branch updates the model label, between the chart rebuild and the
                // legend refresh.
                mainActivity.updateModelLabel();
                mainActivity.refreshLegendIfExpanded();
                break;
            case 5:
                ChartSettings settings6 = mainActivity.settingsController.getSettings();
                boolean toggleE = settings6.toggleE;
                boolean newToggleE = !toggleE;
                this.button.setSelected(newToggleE);
                ChartSettings updated6 = new ChartSettings(settings6.methodId, settings6.endDate, settings6.duration, settings6.toggleD, newToggleE, settings6.toggleF, settings6.toggleG, settings6.toggleH, settings6.toggleI, settings6.toggleJ, settings6.toggleK);
                mainActivity.settingsController.updateSettings(updated6);
                mainActivity.chartView.regenerateChart();
                mainActivity.refreshLegendIfExpanded();
                break;
            // The default covers any code other than 0 to 5 and flips toggleG.
            default:
                ChartSettings settings7 = mainActivity.settingsController.getSettings();
                boolean toggleG = settings7.toggleG;
                boolean newToggleG = !toggleG;
                this.button.setSelected(newToggleG);
                ChartSettings updated7 = new ChartSettings(settings7.methodId, settings7.endDate, settings7.duration, settings7.toggleD, settings7.toggleE, settings7.toggleF, newToggleG, settings7.toggleH, settings7.toggleI, settings7.toggleJ, settings7.toggleK);
                mainActivity.settingsController.updateSettings(updated7);
                mainActivity.chartView.regenerateChart();
                mainActivity.refreshLegendIfExpanded();
                break;
        }
    }
}
