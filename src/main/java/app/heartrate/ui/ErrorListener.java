package app.heartrate.ui;

/**
 * Receives the error message of a failed background job.
 */
public interface ErrorListener {
    void onError(String message);
}
