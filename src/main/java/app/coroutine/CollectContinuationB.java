/*
 * Resuming records the value, sets label's sign bit, and calls DayChartData.collectTo again with a
 * null argument. That method therefore reads the saved delegate and result from this object.
 */
package app.coroutine;

import mb.r_2;

/** Continuation of DayChartData.collectTo. */
public final class CollectContinuationB extends k8.c_2 {
    public r_2 delegate;
    public Object result;
    public int label;
    public final DayChartData owner;

    public CollectContinuationB(DayChartData o, k8.c_2 completion) {
        super(completion);
        owner = o;
    }

    @Override public final Object n(Object r) {
        result = r;
        label |= Integer.MIN_VALUE;
        return owner.collectTo(null, this);
    }
}
