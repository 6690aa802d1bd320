// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 MediaItem.RequestMetadata; a is EMPTY.
package w1;

public final class a0_2 {
    public static final a0_2 a = new a0_2();
}
