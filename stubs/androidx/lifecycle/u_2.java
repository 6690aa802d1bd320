// Stands for androidx.lifecycle's LifecycleRegistry: d(event) is handleLifecycleEvent.
package androidx.lifecycle;

public class u_2 {
    public final LifecycleRegistry registry;

    public u_2(LifecycleOwner owner) {
        this.registry = new LifecycleRegistry(owner);
    }

    public void d(m_2 event) {
        registry.handleLifecycleEvent(event.event);
    }
}
