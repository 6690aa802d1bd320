// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 Transformer. Without the library there is no encoder pipeline: an export (b) copies the
// first item's source unchanged to the output path (no trimming, scaling or re-encoding), then
// reports completion, or the copy's error, to the registered Transformer.Listener instances on the
// application looper, as a finished or failed export does.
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

    private volatile int progress = -1;

    /** Starts the export of composition into the muxer's output path, on a background thread. */
    public void b(l_2 composition, q0_2 muxer, Object componentListener, long initialTimestampOffsetUs) {
        android.net.Uri source = ((w_2) composition.sequences.get(0)).first.mediaItem.localConfiguration.uri;
        progress = 0;
        new Thread(() -> {
            Exception error = null;
            try (java.io.InputStream in = context.getContentResolver().openInputStream(source);
                 java.io.OutputStream out = new java.io.FileOutputStream(muxer.outputPath)) {
                long total = Math.max(1L, in.available());
                long copied = 0;
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    copied += n;
                    progress = (int) Math.min(99L, copied * 100L / total);
                }
            } catch (Exception e) {
                error = e;
            }
            Exception failure = error;
            listeners.b(listener -> {
                if (!(listener instanceof Transformer.Listener)) return;
                if (failure == null) ((Transformer.Listener) listener).onCompleted(composition, null);
                else ((Transformer.Listener) listener).onError(composition, null, failure);
            });
        }).start();
    }

    @Override
    public int getProgress(ProgressHolder progressHolder) {
        if (progress < 0) return PROGRESS_STATE_NOT_STARTED;
        progressHolder.progress = progress;
        return PROGRESS_STATE_AVAILABLE;
    }
}
