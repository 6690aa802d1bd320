package app.view;

import app.background.ActivityHolder;
import app.chart.InsightSupplier;
import app.chart2.AnalysisMode;
import app.dialog.ModeDialog;

import org.cydarel.paiesque.MainActivity;

/**
 * The Trends layers menu: the labels of its trend layers (updated from the trend window
 * settings), the supplier of the current chart settings and the activity the layer changes go to.
 */
public final class ChartView {
    public String loadLabel = "Load 7/28";
    public String restingHrLabel = "Resting HR trend 7/28";
    public String hrvLabel = "HRV trend 7/28";
    public MainActivity activity;
    public InsightSupplier insightSupplier;
    public ActivityHolder activityHolder;

    public ChartView() {
    }

    public ChartView(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * A settings link in the layers dialog: the dialog closes and the settings of that part open.
     */
    public void selectMode(ModeDialog dialog, AnalysisMode mode) {
        if (dialog != null) dialog.dismiss();
        activity.openSettingsFor(mode);
    }
}
