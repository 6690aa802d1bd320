// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package i2;

public class o_2 {
    public o_2(android.content.Context p0, l2.k_2 p1) {
    }

}
