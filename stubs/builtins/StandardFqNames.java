// kotlin-stub
// Stand-in for kotlin-reflect's StandardNames.FqNames, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package builtins;

public final class StandardFqNames {
    public static final names.QualifiedName kClass = new names.QualifiedName("kotlin.reflect.KClass");

    private StandardFqNames() {
    }
}
