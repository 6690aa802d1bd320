// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 Transformer. Without the library there is no encoder pipeline: starting an export (b)
// reports an error to the registered Transformer.Listener instances on the application looper, as
// a failed export does, so the caller cleans up and tells the user.
package s3;

import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

public final class y0_2 extends Transformer {
    /** The export-result builder the transformer resets before each export. */
    public static final class ResultBuilder {
        public void o() {
        }
    }

    public final android.content.Context context;
    public final x0_2 request;
    public final z1.m_2 listeners;
    /** Application looper: the transformer is used on this thread only. */
    public final android.os.Looper i_2;
    public final l.o_2 h;
    public final Object m = this;
    public final Object c = z1.r_2.a;
    public final ResultBuilder n = new ResultBuilder();
    public l_2 q;
    public String r;

    public y0_2(android.content.Context context, x0_2 request, z1.m_2 listeners, m7.b_2 assetLoaderFactory,
            d2.v_2 videoFrameProcessorFactory, s_2 encoderFactory, l.o_2 muxerFactory, android.os.Looper looper) {
        this.context = context;
        this.request = request;
        this.listeners = listeners;
        this.h = muxerFactory;
        this.i_2 = looper;
    }

    /** Starts the export of composition into the muxer; here it ends at once with an error. */
    public void b(l_2 composition, q0_2 muxer, Object componentListener, long initialTimestampOffsetUs) {
        Exception error = new UnsupportedOperationException("Video conversion is not available in this build");
        listeners.b(listener -> {
            if (listener instanceof Transformer.Listener) {
                ((Transformer.Listener) listener).onError(composition, null, error);
            }
        });
    }

    @Override
    public int getProgress(ProgressHolder progressHolder) {
        return PROGRESS_STATE_NOT_STARTED;
    }
}
