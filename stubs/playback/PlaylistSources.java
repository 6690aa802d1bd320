// coreA-stub
// Stand-in for Media3 playlist internals, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package playback;

public interface PlaylistSources {
    Object eventHandler = null;

}
