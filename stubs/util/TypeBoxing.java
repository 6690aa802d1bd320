// kotlin-stub
// Stand-in for kotlin-reflect's the boxing step of kotlin-reflect's type mapping (boxTypeIfNeeded), merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package util;

public final class TypeBoxing {
    private TypeBoxing() {
    }

    public static Object boxIfNeeded(Object possiblyPrimitiveType, boolean needBoxing) {
        throw new UnsupportedOperationException();
    }
}
