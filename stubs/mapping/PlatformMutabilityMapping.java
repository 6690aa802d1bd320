// kotlin-stub
// Stand-in for kotlin-reflect's JavaToKotlinClassMap.PlatformMutabilityMapping, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package mapping;

public interface PlatformMutabilityMapping {
    Object getJavaClassId();
}
