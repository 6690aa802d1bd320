// r2core-stub
// Stand-in for Media3 (androidx.media3 effect/transformer) effect input frame (texture and its overlay placement), merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.task;

public class TextureEntry {
    public app.media.TextureInfo texture;
    public app.core.ContentHelper transform;
}
