package player;

/** Stands for Media3's Timeline.Period (its position in the window). */
public final class Timeline {
    public long positionInWindowUs;
}
