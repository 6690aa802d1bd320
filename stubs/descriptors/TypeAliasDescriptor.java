// kotlin-stub
// Stand-in for kotlin-reflect's TypeAliasDescriptor, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package descriptors;

public interface TypeAliasDescriptor extends ClassifierDescriptor {
}
