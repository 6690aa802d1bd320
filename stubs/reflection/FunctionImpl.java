// coreA-stub
// Stand-in for Kotlin reflection (kotlin-reflect / kotlin.jvm.internal), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package reflection;

public class FunctionImpl {
    public FunctionImpl(reflection.DeclarationContainer p0, descriptors.FunctionDescriptor p1) {
    }

}
