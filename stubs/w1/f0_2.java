// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 MediaMetadata; y is EMPTY.
package w1;

public final class f0_2 {
    public static final f0_2 y = new f0_2();
}
