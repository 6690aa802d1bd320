// coreA-stub
// Stand-in for Media3 analytics session events, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package sessions;

public interface SessionEventListener {
}
