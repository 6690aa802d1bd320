// r2core-stub
// Stand-in for Media3 (androidx.media3 effect/transformer) asset loader / sample pipeline, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.playback;

import app.media.PlaybackListener;
import app.media.RenderException;

public interface PlaybackSource {
    void addListener(PlaybackListener listener);

    PlaybackTrack track(int index) throws RenderException;

    void prepare();

    void start() throws RenderException;

    boolean isReady();
}
