// coreA-stub
// Stand-in for Kotlin EmptyList, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package collections;

public interface EmptyList {
    java.util.List INSTANCE = null;

}
