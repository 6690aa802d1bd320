/*
 * Resuming stores the value, sets label's sign bit, and re-enters emit on source with a null
 * value. The owner field holds the DailyScore kept across the suspension.
 */
package app.coroutine;

/** Continuation of DailyScore.emit that keeps the emitter across suspension. */
public final class SourceContinuation extends k8.c_2 {

    public DailyScore owner;
    public Object         result;
    public int            label;
    public final DailyScore source;
    public SourceContinuation(DailyScore s, i8.d completion) {
        super(completion);
        source=s;
    }
    @Override public final Object n(Object r) {
        result=r;
        label|=Integer.MIN_VALUE;
        return source.emit(null,this);
    }
}
