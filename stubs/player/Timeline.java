package player;

/** Stands for Media3's Timeline.Period (its duration). */
public final class Timeline {
    public long durationUs;
}
