// coreA-stub
// Stand-in for RecyclerView smooth scroller, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package scroll;

public interface ScrollHost {
    Object scroller = null;

}
