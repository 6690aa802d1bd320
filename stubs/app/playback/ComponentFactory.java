// r2core-stub
// Stand-in for Media3 (androidx.media3 effect/transformer) AssetLoader.Factory, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.playback;

import android.content.Context;

import java.util.List;

public interface ComponentFactory {
    Object create(Context context, app.media.RenderSettings settings, app.media.RenderOptions options, Object listener,
                  Object callback, app.task.SourceOptions sourceOptions, List items, long positionUs);
}
