// Stands for androidx.lifecycle's ProcessLifecycleOwner as its delayed pause/stop step reads it:
// started counter (a), resumed counter (d), pause sent (g), stop sent (j) and registry (l).
package androidx.lifecycle;

public class e0_2 implements LifecycleOwner {
    public int a;
    public int d;
    public boolean g = true;
    public boolean j = true;
    public final u_2 l = new u_2(this);

    @Override
    public Lifecycle getLifecycle() {
        return l.registry;
    }
}
