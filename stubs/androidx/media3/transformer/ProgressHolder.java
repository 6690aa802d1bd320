// Stand-in for androidx.media3.transformer.ProgressHolder (media3-transformer is not served by the
// registry): only the member the chat's video progress poller reads.
package androidx.media3.transformer;

public final class ProgressHolder {
    /** Percentage 0..100, filled by Transformer.getProgress when it returns PROGRESS_STATE_AVAILABLE. */
    public int progress;
}
