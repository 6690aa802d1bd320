// coreA-stub
// Stand-in for Kotlin reflection (kotlin-reflect / kotlin.jvm.internal), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package reflection;

public class MutableProperty0 {
    public MutableProperty0(reflection.DeclarationContainer p0, descriptorimpl.PropertyDescriptorImpl p1) {
    }

}
