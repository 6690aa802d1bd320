// kotlin-stub
// Stand-in for kotlin-reflect's IntersectionTypeConstructor, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package types;

public abstract class IntersectionTypeConstructor implements TypeConstructor {
    public abstract KotlinType getAlternativeType();

    public abstract java.util.Collection<KotlinType> getIntersectedTypes();
}
