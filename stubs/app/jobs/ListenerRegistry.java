// Stands for WorkManager's Processor as it tells its execution listeners about a work that did
// not run: lock and listeners.
package app.jobs;

import java.util.ArrayList;

public class ListenerRegistry {
    public final Object lock = new Object();
    public final ArrayList<Listener> listeners = new ArrayList<>();
}
