package app.coroutine;

/** Source of values that are collected into a {@link FlowEmitter}. */
public interface FlowCollector {
    /**
     * May return j8.a_2.COROUTINE_SUSPENDED, which callers must pass up.
     */
    Object collect(FlowEmitter emitter, k8.c_2 continuation);
}
