// kotlin-stub
// Stand-in for kotlin-reflect's a descriptor with an owner type (isUnbound), merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package descriptors;

public interface CodingKeys {
    Object getOwnerType();
}
