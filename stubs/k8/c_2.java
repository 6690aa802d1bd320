// coreA-stub
// Stand-in for Kotlin's ContinuationImpl (kotlin.coroutines.jvm.internal), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package k8;

public abstract class c_2 implements i8.d {
    public c_2(i8.d completion) {
    }

    public abstract Object n(Object result);
}
