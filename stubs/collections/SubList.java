// coreA-stub
// Stand-in for Kotlin collection helpers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package collections;

public class SubList {
    public SubList(collections.IntArrayList p0, int p1, int p2) {
    }

}
