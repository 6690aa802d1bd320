// r2core-stub
// Stand-in for Media3 (androidx.media3 effect/transformer) Player.Listener, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.media;

public interface PlaybackListener {
}
