// coreA-stub
// Stand-in for RecyclerView internals, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package w3;

public interface i0 {
    android.view.ViewGroup a = null;

}
