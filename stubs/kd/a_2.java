// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package kd;

public class a_2 {
    public a_2(java.lang.String p0) {
    }

    public a_2(float p0) {
    }

}
