// coreA-stub
// Stand-in for a kotlinx.coroutines flow stage, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.coroutine;

public class DayChartData {
    public Object collectTo(FlowEmitter emitter, k8.c_2 continuation) {
        throw new UnsupportedOperationException();
    }
}
