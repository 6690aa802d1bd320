// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 MediaItem.LiveConfiguration.
package w1;

public final class y_2 {
    public final x_2 builder;

    public y_2(x_2 builder) {
        this.builder = builder;
    }
}
