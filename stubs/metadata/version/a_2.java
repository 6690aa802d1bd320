// coreA-stub
// Stand-in for Kotlin metadata BinaryVersion, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package metadata.version;

public class a_2 {
    public a_2(int[] p0) {
    }

}
