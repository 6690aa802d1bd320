/*
 * Single-method callback that receives one SessionSummary when a result is ready.
 */
package app.analysis;

public interface ResultCallback {
    void onResult(SessionSummary summary);
}
