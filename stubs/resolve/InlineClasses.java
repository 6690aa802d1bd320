// kotlin-stub
// Stand-in for kotlin-reflect's inlineClassesUtils.kt, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package resolve;

public final class InlineClasses {
    private InlineClasses() {
    }

    public static boolean isInlineClass(Object descriptor) {
        throw new UnsupportedOperationException();
    }
}
