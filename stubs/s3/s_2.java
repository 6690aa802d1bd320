// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 DefaultEncoderFactory.Builder and the factory it builds; g holds the requested video settings.
package s3;

public final class s_2 {
    public final android.content.Context context;
    public i1_2 g;

    public s_2(android.content.Context context, int flags) {
        this.context = context;
    }

    public s_2(s_2 builder) {
        this.context = builder.context;
        this.g = builder.g;
    }
}
