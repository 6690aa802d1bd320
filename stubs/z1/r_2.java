// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package z1;

public interface r_2 {
    /** Clock.DEFAULT. */
    z1.r_2 a = new z1.r_2() {
    };
}
