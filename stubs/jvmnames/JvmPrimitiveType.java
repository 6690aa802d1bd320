// kotlin-stub
// Stand-in for kotlin-reflect's JvmPrimitiveType, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package jvmnames;

public final class JvmPrimitiveType {
    private JvmPrimitiveType() {
    }

    public static JvmPrimitiveType get(builtins.PrimitiveType type) {
        throw new UnsupportedOperationException();
    }

    public String getDesc() {
        throw new UnsupportedOperationException();
    }
}
