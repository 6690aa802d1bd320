/*
 * Sets the load, resting heart rate and HRV label strings on the activity's ChartView from window
 * lengths given at construction. It does nothing when the activity is finishing, destroyed, or has
 * no ChartView in dbHelper.
 */
package app.background;

import app.text.StringConcat;
import app.view.ChartView;

import org.cydarel.paiesque.MainActivity;

public final class TrendTextUpdater implements Runnable {
    public final MainActivity activity;
    public final boolean preferPai;
    public final int loadValue;
    public final int loadBaseline;
    public final int trendValue;
    public final int trendBaseline;

    public TrendTextUpdater(MainActivity mainActivity, boolean preferPaiIn, int loadValue, int loadBaseline, int trendValue, int trendBaseline) {
        this.activity = mainActivity;
        this.preferPai = preferPaiIn;
        this.loadValue = loadValue;
        this.loadBaseline = loadBaseline;
        this.trendValue = trendValue;
        this.trendBaseline = trendBaseline;
    }

    @Override
    public final void run() {
        int[] menuItemIds = MainActivity.menuItemIds;
        MainActivity activity = this.activity;
        if (!activity.isFinishing() && !activity.isDestroyed() && activity.dbHelper != null) {
            // One trend suffix, built from trendValue and trendBaseline, is shared by the resting
            // HR and HRV labels.
            String trendSuffix = StringConcat.prefixedPair(this.trendValue, this.trendBaseline, " trend ", "/");
            ChartView dbRepository = activity.dbHelper;
            // preferPai replaces the load windows with the fixed text PAI 7d.
            String loadLabel = this.preferPai ? "PAI 7d" : StringConcat.prefixedPair(this.loadValue, this.loadBaseline, "Load ", "/");
            dbRepository.loadLabel = loadLabel;
            dbRepository.restingHrLabel = StringConcat.concat("Resting HR", trendSuffix);
            dbRepository.hrvLabel = StringConcat.concat("HRV", trendSuffix);
        }
    }
}
