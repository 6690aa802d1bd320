// coreA-stub
// Stand-in for Kotlin runtime checks, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package runtime;

public class LambdaBase {
    public LambdaBase(int p0) {
    }

}
