// coreA-stub
// Stand-in for Kotlin reflection descriptors (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package h9;

public interface l_2 {
}
