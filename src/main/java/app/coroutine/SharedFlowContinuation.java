/*
 * Resuming saves the value, sets label's sign bit, and calls AppUtil.consumeAll again with null
 * arguments and false. Emitter, sink, flag and slot therefore carry its state.
 */
package app.coroutine;

import mb.t_2;

/** Continuation of AppUtil.consumeAll. */
public final class SharedFlowContinuation extends k8.c_2 {
    public FlowEmitter     emitter;
    public t_2     sink;
    public boolean         flag;
    public mb.b_2        slot;
    public Object          result;
    public int             label;

    @Override
    public final Object n(Object r) {
        result=r;
        label|=Integer.MIN_VALUE;
        return app.util.AppUtil.consumeAll(null,null,false,this);
    }

    public SharedFlowContinuation(i8.d continuation) {
        super(continuation);
    }
}
