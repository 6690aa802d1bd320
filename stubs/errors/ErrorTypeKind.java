// coreA-stub
// Stand-in for Kotlin reflection error types (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package errors;

public interface ErrorTypeKind {
    Object INTERSECTION_OF_ERROR_TYPES = null;

}
