// Stands for androidx.activity's FullyDrawnReporter: a(reporter) runs its pending report once.
package androidx.activity;

public class n_2 {
    public Runnable report;
    public boolean reported;

    public static void a(n_2 reporter) {
        synchronized (reporter) {
            if (reporter.reported || reporter.report == null) return;
            reporter.reported = true;
        }
        reporter.report.run();
    }
}
