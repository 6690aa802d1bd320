// coreA-stub
// Stand-in for Kotlin reflection built-ins (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package builtins;

public interface ClassMapper {
    descriptors.ClassDescriptor mapClass(descriptors.ClassDescriptor p0);

}
