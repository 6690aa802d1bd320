// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 ListenerSet: a adds a listener; b delivers an event to each on the set's looper.
package z1;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class m_2 {
    public final android.os.Looper looper;
    public final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

    public m_2(android.os.Looper looper, r_2 clock, s3.z_2 iterationFinishedEvent) {
        this.looper = looper;
    }

    public void a(Object listener) {
        listeners.add(listener);
    }

    public void b(Consumer<Object> event) {
        new android.os.Handler(looper).post(() -> {
            for (Object listener : listeners) event.accept(listener);
        });
    }
}
