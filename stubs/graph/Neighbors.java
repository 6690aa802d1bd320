// coreA-stub
// Stand-in for a library graph walker, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package graph;

public interface Neighbors {
}
