// coreA-stub
// Stand-in for Kotlin reflection (kotlin-reflect / kotlin.jvm.internal), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package reflection;

public class ReflectionError extends Error {
    public ReflectionError(java.lang.String p0, int p1) {
        super(p0);
    }

}
