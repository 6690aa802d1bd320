package app.coroutine;

/** Receiver to which values are emitted. */
public interface FlowEmitter {
    /**
     * May return j8.a_2.COROUTINE_SUSPENDED, which callers must pass up.
     */
    Object emit(Object value, i8.d continuation);
}
