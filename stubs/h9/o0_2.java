// coreA-stub
// Stand-in for Kotlin reflection descriptors (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package h9;

public interface o0_2 {
    h9.t_2 p(h9.c_2 kind);

    h9.t_2 m(h9.l_2 owner);

    h9.t_2 l(h9.o_2 visibility);

    h9.t_2 g(h9.z_2 value);

}
