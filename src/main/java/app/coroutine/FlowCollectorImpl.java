/*
 * Collects the upstream through a DailyScore built from this object, a fresh jb.d whose d starts
 * as ob.l_2.a, and the downstream emitter.
 */
package app.coroutine;

/** {@link FlowCollector} that collects {@code upstream} through a {@link DailyScore} emitter. */
public final class FlowCollectorImpl implements FlowCollector {
    public final FlowCollector upstream;
    public FlowCollectorImpl(FlowCollector u) {
        upstream=u;
    }
    @Override public final Object collect(FlowEmitter collector, k8.c_2 continuation) {
        jb.d wrapper = new jb.d();
        wrapper.d=ob.l_2.a;
        DailyScore filteringCollector=new DailyScore(this,wrapper,collector);
        Object result=upstream.collect(filteringCollector,continuation);
        // A suspension marker from upstream is passed back unchanged; any other result is replaced
        // by e8.n_2.a.
        return (result)==j8.a_2.COROUTINE_SUSPENDED ? result : e8.n_2.a;
    }
}
