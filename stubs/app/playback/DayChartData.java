package app.playback;

/** Stands for Media3's AudioFocusManager (focus state, listener and release). */
public final class DayChartData {
    public PlayerListener listener;
    public int state;

    public void setState(int state) {
        this.state = state;
    }

    public void release() {
        listener = null;
    }
}
