// coreA-stub
// Stand-in for Media3 Transformer asset loading, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package track;

public interface TrackSession {
}
