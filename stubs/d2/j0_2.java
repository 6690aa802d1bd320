// coreA-stub
// Stand-in for a Material slider type, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package d2;

public class j0_2 {
    public static java.lang.String a(int p0) {
        throw new UnsupportedOperationException();
    }

}
