// kotlin-stub
// Stand-in for kotlin-reflect's suspendFunctionTypes.kt, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package builtins;

public final class SuspendFunctionTypes {
    /** The library builds this descriptor for kotlin.coroutines.Continuation; the app never does. */
    public static descriptors.ClassDescriptor fakeContinuationClassDescriptor;

    private SuspendFunctionTypes() {
    }
}
