// r2core-stub
// Stand-in for Media3 (androidx.media3 effect/transformer) text.SubtitleTranscodingTrackOutput, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.cache;

import app.repository.InfoPanel;

public class CachingWrapper implements InfoPanel {
    public final InfoPanel delegate;
    public final CacheConfig parserFactory;

    public CachingWrapper(InfoPanel delegate, CacheConfig parserFactory) {
        this.delegate = delegate;
        this.parserFactory = parserFactory;
    }
}
