// coreA-stub
// Stand-in for Media3 codec profile configuration, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package profile;

public interface ProfileConfig {
    java.lang.String DEFAULT_NAME = null;

}
