// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 MediaItem (media id, clipping, local configuration, live configuration, metadata, request metadata).
package w1;

public final class c0_2 {
    public final String mediaId;
    public final w_2 clipping;
    public final z_2 localConfiguration;

    public c0_2(String mediaId, w_2 clipping, z_2 localConfiguration, y_2 live, f0_2 metadata, a0_2 requestMetadata) {
        this.mediaId = mediaId;
        this.clipping = clipping;
        this.localConfiguration = localConfiguration;
    }
}
