// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package s6;

public interface o_2 {
    void b(app.codec.e_2 context);
}
