/*
 * Resuming stores the value, sets label's sign bit, and re-enters DailyScore.emit with a null
 * value, so emit resumes from this object's saved state.
 */
package app.coroutine;

/** Continuation of DailyScore.emit. */
public final class EmitContinuation extends k8.c_2 {

    public Object result;
    public int    label;
    public final DailyScore owner;

    public EmitContinuation(DailyScore o, i8.d completion) {
        super(completion);
        owner = o;
    }

    @Override public final Object n(Object r) {
        result = r;
        label |= Integer.MIN_VALUE;
        return owner.emit(null, this);
    }
}
