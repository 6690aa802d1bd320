// kotlin-stub
// Stand-in for kotlin-reflect's ErrorUtils, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package errors;

public final class ErrorUtils {
    private ErrorUtils() {
    }

    public static boolean isError(Object candidate) {
        throw new UnsupportedOperationException();
    }
}
