// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 MimeTypes: h normalizes, g/e test for video/audio, d gives the track type (1 audio, 2 video).
package w1;

public final class i0 {
    private i0() {
    }

    public static String h(String mimeType) {
        return mimeType == null ? null : mimeType.trim().toLowerCase(java.util.Locale.ROOT);
    }

    public static boolean g(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static boolean e(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    public static int d(String mimeType) {
        return e(mimeType) ? 1 : g(mimeType) ? 2 : -1;
    }
}
