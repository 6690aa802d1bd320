// Stands for RecyclerView's ChildHelper.Callback as the child helper merged into
// app.core.ContentHelper (kind 16) reads it: a is the RecyclerView whose children it manages.
package w3;

public class i0 {
    public final RecyclerView a;

    public i0(RecyclerView a) {
        this.a = a;
    }
}
