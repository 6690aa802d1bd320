package app.playback;

/** Stands for AudioFocusManager's focus listener, which holds its manager. */
public final class ChartRenderer {
    public DayChartData data;
}
