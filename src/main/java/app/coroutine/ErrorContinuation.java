package app.coroutine;

/**
 * Continuation of ChartFragment.collect that keeps the emitter, the error and a time across suspension.
 */
public final class ErrorContinuation extends k8.c_2 {

    public FlowEmitter emitter;
    public ChartFragment receiver;
    public Throwable  error;
    /**
     * Error and time survive suspension, so collect continues with the same failure.
     */
    public long       timeMillis;
    public Object     result;
    public int        label;
    public final ChartFragment owner;

    public ErrorContinuation(ChartFragment o, k8.c_2 completion) {
        super(completion);
        owner = o;
    }

    @Override public final Object n(Object r) {
        result = r;
        // Sign bit flags a resume; collect gets null and reads its state back.
        label |= Integer.MIN_VALUE;
        return owner.collect(null, this);
    }
}
