package app.chart2;

import app.share.ChartSettings;

/**
 * Snapshot of the chart display flags. fromSettings copies the primitive values, so later changes
 * to a ChartSettings object do not reach an existing instance. showLabelsFlag is read from
 * settings.showLabels.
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
        boolean showTrimp = settings.showTrimp;
        boolean showScore = settings.showScore;
        boolean showTime = settings.showTime;
        boolean showGoals = settings.showGoals;
        boolean showTrendLine = settings.showTrendLine;
        boolean showLabelsFlag = settings.showLabels;
        boolean showGrid = settings.showGrid;
        boolean showLegendFlag = settings.showLegendFlag;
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
