// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package ld;

public class a_2 {
    public a_2(java.lang.String p0, java.lang.Boolean p1) {
    }

    public a_2(java.lang.String p0, java.lang.String p1) {
    }

}
