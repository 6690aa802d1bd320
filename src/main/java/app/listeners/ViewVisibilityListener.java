/*
 * Callback interface with two methods, each receiving a DayChartData, for shown and hidden events.
 */
package app.listeners;

public interface ViewVisibilityListener {
    void onShown(DayChartData data);
    void onHidden(DayChartData data);
}
