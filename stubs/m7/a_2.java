// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 Muxer.Factory: the sample MIME types the muxer takes for a track type (1 audio, 2 video).
package m7;

public interface a_2 {
    k6.n0_2 a(int trackType);
}
