// Stands for androidx.activity's ComponentActivity report-fully-drawn executor: d is the runnable
// still waiting to run once the first frame is drawn.
package androidx.activity;

public class l_2 {
    public Runnable d;
}
