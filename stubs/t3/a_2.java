// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package t3;

public interface a_2 {
    k6.n0_2 a(int mode);
}
