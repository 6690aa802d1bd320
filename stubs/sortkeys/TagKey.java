// coreA-stub
// Stand-in for a library sort key, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package sortkeys;

public interface TagKey {
    String key = null;

}
