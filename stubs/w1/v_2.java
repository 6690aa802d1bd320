// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 MediaItem.ClippingConfiguration built from its builder; a() gives the clipping properties.
package w1;

public final class v_2 {
    public final u_2 builder;

    public v_2(u_2 builder) {
        this.builder = builder;
    }

    public u_2 a() {
        return builder;
    }
}
