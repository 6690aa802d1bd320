// coreA-stub, shaped by r2core
// Stand-in for ZXing's RSS-expanded BlockParsedResult (g decoded information or null, d finished),
// merged into app.core.ContentHelper by the shrinker.
package app.task;

public class j0_2 {
    public final boolean d;
    public final Object g;
    public final int kind;

    public j0_2(s7.i p0, boolean p1, int p2) {
        this.g = p0;
        this.d = p1;
        this.kind = p2;
    }
}
