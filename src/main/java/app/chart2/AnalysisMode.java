/*
 * Lists the five chart analysis modes that ModeAssigner and ModeClickConsumer pass to
 * ChartView.selectMode.
 */
package app.chart2;

public enum AnalysisMode {
    METHOD,
    ACWR,
    POLARIZED,
    SLEEP,
    PROFILE
}
