// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package s7;

public interface g_2 {
    Object NUMERIC = null;

    Object ALPHA = null;

    Object ISO_IEC_646 = null;

}
