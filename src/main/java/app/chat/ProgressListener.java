/*
 * Callback for media preparation: an error report is required, and progress updates are optional.
 */
package app.chat;

public interface ProgressListener {
    void showError(ChatMessage message, String error);

    default void showProgress(int progress, String stage) {
    }
}
