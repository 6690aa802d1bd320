// coreA-stub
// Stand-in for a kotlinx.coroutines flow stage, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.coroutine;

public class DailyScore implements FlowEmitter {
    public DailyScore(Object owner, jb.d wrapper, FlowEmitter downstream) {
    }

    @Override
    public Object emit(Object value, i8.d continuation) {
        throw new UnsupportedOperationException();
    }
}
