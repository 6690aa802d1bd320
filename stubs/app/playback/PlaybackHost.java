// r2core-stub
// Stand-in for Media3 (androidx.media3 effect/transformer) transformer composition host, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.playback;

public class PlaybackHost {
    public long positionUs;
}
