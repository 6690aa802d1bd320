// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 DefaultMuxer.Factory (kind picks the shrunk factory variant); d is its supported-type list,
// the MP4 muxer's: H.264, H.265, H.263 and MPEG-4 video, AAC and AMR audio.
package l;

import java.util.Arrays;

public final class o_2 {
    public final int kind;
    public final Object d;

    public o_2(int kind) {
        this.kind = kind;
        this.d = (m7.a_2) trackType -> trackType == 1
                ? k6.n0_2.p(Arrays.asList("audio/mp4a-latm", "audio/3gpp", "audio/amr-wb"))
                : trackType == 2
                ? k6.n0_2.p(Arrays.asList("video/avc", "video/hevc", "video/3gpp", "video/mp4v-es"))
                : k6.h1_2.k;
    }
}
