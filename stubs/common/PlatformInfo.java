// coreA-stub
// Stand-in for Media3 common utilities, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package common;

public interface PlatformInfo {
    int sdkLevel = 0;

}
