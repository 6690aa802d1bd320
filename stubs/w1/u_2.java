// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 MediaItem.ClippingConfiguration.Builder; b is the end position in microseconds.
package w1;

public final class u_2 {
    public long b = Long.MIN_VALUE;
}
