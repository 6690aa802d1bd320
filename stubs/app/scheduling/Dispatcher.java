// Stands for a WorkManager scheduler step that stops a started work through its launcher.
package app.scheduling;

public class Dispatcher {
    public Launcher launcher;

    /** Stands for WorkManager's WorkLauncher: stopWork(token, stop reason). */
    public interface Launcher {
        void stop(app.jobs.Event token, int reason);
    }
}
