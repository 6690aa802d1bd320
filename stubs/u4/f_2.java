// coreA-stub
// Stand-in for Kotlin reflection (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package u4;

public interface f_2 {
    static Object x(java.lang.Object p0, java.lang.Object p1) {
        throw new UnsupportedOperationException();
    }

}
