// coreA-stub
// Stand-in for RecyclerView internals, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package w3;

public interface g1_2 {
    boolean j();

    Object o();

    Object j = null;

    java.lang.String a(int p0);

    Object a = null;

    Object q = null;

    Object p = null;

}
