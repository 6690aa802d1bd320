// kotlin-stub
// Stand-in for kotlin-reflect's DeserializedTypeAliasDescriptor, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package deserialization;

public interface DeserializedTypeAliasDescriptor extends descriptors.TypeAliasDescriptor {
    types.KotlinType getExpandedType();
}
