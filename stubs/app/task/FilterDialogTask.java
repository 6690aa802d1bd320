// r2core-stub
// Stand-in for Media3 (androidx.media3 effect/transformer) effect compositor scratch matrices, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.task;

public class FilterDialogTask {
    public final float[] cropScale = new float[16];
    public final float[] translation = new float[16];
    public final float[] pivot = new float[16];
    public final float[] scale = new float[16];
    public final float[] scaleInverse = new float[16];
    public final float[] rotation = new float[16];
    public final float[] flip = new float[16];
    public final float[] flipInverse = new float[16];
    public final float[] transform = new float[16];
    public app.gl.Size viewport;
}
