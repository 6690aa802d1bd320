// coreA-stub
// Stand-in for Media3 bit readers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package bits;

public interface StringConcat {
    static StringBuilder builderOf(String p0, String p1) {
        throw new UnsupportedOperationException();
    }

}
