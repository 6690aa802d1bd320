package app.trends;

/**
 * Immutable view of the coordinator published to observers: the shown state, its status line,
 * progress (done of total; total 0 means unknown) and the calculation revision at that moment.
 */
public final class CoordinatorSnapshot {
    public final CoordinatorState status;
    public final String text;
    public final int done;
    public final int total;
    public final long calculationStamp;

    public CoordinatorSnapshot(CoordinatorState status, String text, int done, int total, long calculationStamp) {
        this.status = status;
        this.text = text;
        this.done = done;
        this.total = total;
        this.calculationStamp = calculationStamp;
    }
}
