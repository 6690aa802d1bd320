// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package n0;

public class l_2 {
    public l_2(android.view.View p0) {
    }

    public static Object c;

}
