// coreA-stub
// Stand-in for a library listener registry key, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package keys;

public interface ListenerKey {
}
