// coreA-stub
// Stand-in for Kotlin reflection binary classes (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package binaryclass;

public interface PackageFragment {
    Object parts = null;

    Object[] properties = null;

}
