package mediautil;

/** Stands for Media3 Assertions. */
public final class Checks {
    public static void checkArgument(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    public static void checkArgumentWithMessage(String message, boolean expression) {
        if (!expression) throw new IllegalArgumentException(message);
    }

    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }
}
