// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 EditedMediaItemSequence.
package s3;

public final class w_2 {
    public final v_2 first;
    public final v_2[] rest;

    public w_2(v_2 first, v_2[] rest) {
        this.first = first;
        this.rest = rest;
    }
}
