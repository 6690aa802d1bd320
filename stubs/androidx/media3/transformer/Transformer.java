// Stand-in for androidx.media3.transformer.Transformer (media3-transformer is not served by the
// registry): only the members the chat's video progress poller calls. A host build with the real
// library drops this file.
package androidx.media3.transformer;

public abstract class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_WAITING_FOR_AVAILABILITY = 1;
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    public static final int PROGRESS_STATE_UNAVAILABLE = 3;

    /** Fills progressHolder.progress and returns the progress state. */
    public abstract int getProgress(ProgressHolder progressHolder);

    /** Export outcome callbacks (composition, export result, exception). */
    public interface Listener {
        default void onCompleted(Object composition, Object exportResult) {
        }

        default void onError(Object composition, Object exportResult, Exception exportException) {
        }
    }
}
