// coreA-stub
// Stand-in for Kotlin reflection type resolution (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package resolver;

public class AcwrResult {
    public AcwrResult(Object p0, typing.TypeParameterResolver p1) {
    }

}
