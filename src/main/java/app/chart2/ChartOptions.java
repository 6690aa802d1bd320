package app.chart2;

import app.share.ChartSettings;

/**
 * Snapshot of the chart display flags. fromSettings copies the primitive values, so later changes
 * to a ChartSettings object do not reach an existing instance. The flags are the layers in
 * ChartSettings order: TRIMP, ACWR, intensity, 7-day, RHR daily/trends, HRV daily/trends.
 */
public final class ChartOptions {
    public boolean showTrimp;
    public boolean showScore;
    public boolean showTime;
    public boolean showGoals;
    public boolean showTrendLine;
    public boolean showLabelsFlag;
    public boolean showGrid;
    public boolean showLegendFlag;

    public static ChartOptions fromSettings(ChartSettings settings) {
        boolean showTrimp = settings.layerTrimp;
        boolean showScore = settings.layerAcwrPol;
        boolean showTime = settings.layerIntensity;
        boolean showGoals = settings.layer7Day;
        boolean showTrendLine = settings.layerRhrDaily;
        boolean showLabelsFlag = settings.layerRhrTrends;
        boolean showGrid = settings.layerHrvDaily;
        boolean showLegendFlag = settings.layerHrvTrends;
        ChartOptions options = new ChartOptions();
        options.showTrimp = showTrimp;
        options.showScore = showScore;
        options.showTime = showTime;
        options.showGoals = showGoals;
        options.showTrendLine = showTrendLine;
        options.showLabelsFlag = showLabelsFlag;
        options.showGrid = showGrid;
        options.showLegendFlag = showLegendFlag;
        return options;
    }
}
