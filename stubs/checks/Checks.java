// coreA-stub
// Stand-in for Kotlin runtime checks (kotlin.jvm.internal.Intrinsics), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package checks;

public interface Checks {
    static void checkNotNull(typing.TypeParameterResolver p0, java.lang.String p1) {
        throw new UnsupportedOperationException();
    }

}
