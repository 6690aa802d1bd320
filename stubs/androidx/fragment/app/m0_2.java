// Stands for androidx.fragment's FragmentHostCallback: m holds the host's registered listeners.
package androidx.fragment.app;

import java.util.concurrent.CopyOnWriteArrayList;

public class m0_2 {
    public final CopyOnWriteArrayList<Object> m = new CopyOnWriteArrayList<>();
}
