/*
 * Resuming saves the value in result, sets the top bit of label, and re-enters
 * DatabaseProvider.collect with a null argument. Collection state is then read from this object,
 * including delegate.
 */
package app.coroutine;

/**
 * Continuation of DatabaseProvider.collect.
 */
public final class CollectContinuationA extends k8.c_2 {
    public ob.n_2 delegate;
    public Object  result;
    public int     label;
    public final DatabaseProvider owner;

    public CollectContinuationA(DatabaseProvider o, k8.c_2 completion) {
        super(completion);
        owner = o;
    }

    @Override public final Object n(Object r) {
        result = r;
        label |= Integer.MIN_VALUE;
        return owner.collect(null, this);
    }
}
