// coreA-stub
// Stand-in for the mapsforge cache observer, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.listeners;

public interface ListenerHandle {
}
