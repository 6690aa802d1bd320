// coreA-stub
// Stand-in for Media3 media-source events, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package media;

public interface LoadData {
}
