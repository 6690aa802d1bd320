// coreA-stub
// Stand-in for RecyclerView internals, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package layout;

public interface ListLayout {
    void smoothScrollTo(androidx.recyclerview.widget.RecyclerView p0, int p1);

}
