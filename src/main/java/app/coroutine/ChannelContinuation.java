/*
 * Resuming stores the value in result, sets the sign bit of label, and calls
 * AppUtils.awaitCoroutine again with null arguments and this object, so that method must take its
 * state from these fields.
 */
package app.coroutine;

import app.healthconnect.AppUtils;

/** Continuation of AppUtils.awaitCoroutine. */
public final class ChannelContinuation extends k8.c_2 {
    public jb.d collector;
    public Object           result;
    public int              label;

    @Override
    public final Object n(Object r) {
        result=r;
        label|=Integer.MIN_VALUE;
        return AppUtils.awaitCoroutine(null,null,this);
    }

    public ChannelContinuation(i8.d continuation) {
        super(continuation);
    }
}
