// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package k7;

public interface f_2 {
    k7.f_2[] h = null;

    Object b = null;

    Object c = null;

    Object d = null;

    Object e = null;

}
