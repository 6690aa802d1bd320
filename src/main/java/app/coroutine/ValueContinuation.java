/*
 * Resuming stores the value, sets label's sign bit, and calls RepositoryHolder.emit again with a
 * null value. The pending value and downstream emitter are kept in the value and emitter fields.
 */
package app.coroutine;

/** Continuation of RepositoryHolder.emit that keeps the value and the downstream emitter. */
public final class ValueContinuation extends k8.c_2 {

    public FlowEmitter emitter;
    public Object        value;
    public Object        result;
    public int           label;
    public final RepositoryHolder owner;

    public ValueContinuation(RepositoryHolder o, i8.d completion) {
        super(completion);
        owner = o;
    }

    @Override public final Object n(Object r) {
        result = r;
        label |= Integer.MIN_VALUE;
        return owner.emit(null, this);
    }
}
