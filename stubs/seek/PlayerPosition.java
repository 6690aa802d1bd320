package seek;

/** Stands for a player position snapshot (duration and whether it plays). */
public class PlayerPosition {
    public final long durationUs;
    public boolean playing;

    public PlayerPosition(long durationUs) {
        this.durationUs = durationUs;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public boolean isPlaying() {
        return playing;
    }
}
