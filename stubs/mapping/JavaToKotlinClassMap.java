// kotlin-stub
// Stand-in for kotlin-reflect's JavaToKotlinClassMap, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package mapping;

public final class JavaToKotlinClassMap {
    public static java.util.List<PlatformMutabilityMapping> mutabilityMappings;

    private JavaToKotlinClassMap() {
    }

    public static Object mapKotlinToJava(names.QualifiedName kotlinFqName) {
        throw new UnsupportedOperationException();
    }
}
