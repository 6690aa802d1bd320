// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 MediaItem.LocalConfiguration (uri, mime type, DRM, stream keys, subtitles, image duration).
package w1;

public final class z_2 {
    public final android.net.Uri uri;

    public z_2(android.net.Uri uri, String mimeType, Object drm, java.util.List streamKeys, k6.h1_2 subtitles, long imageDurationMs) {
        this.uri = uri;
    }
}
