// kotlin-stub
// Stand-in for kotlin-reflect's JvmClassName, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package jvmnames;

public final class JvmClassName {
    private JvmClassName() {
    }

    public static JvmClassName byClassId(Object classId) {
        throw new UnsupportedOperationException();
    }

    public String getInternalName() {
        throw new UnsupportedOperationException();
    }
}
