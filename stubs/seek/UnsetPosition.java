package seek;

/** Stands for an unset player position (while a seek is pending). */
public final class UnsetPosition extends PlayerPosition {
    public UnsetPosition(long durationUs) {
        super(durationUs);
    }
}
