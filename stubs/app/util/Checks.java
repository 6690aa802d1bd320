package app.util;

/** Stands for Media3's Assertions.checkState. */
public final class Checks {
    private Checks() {
    }

    /**
     * Here the message comes first, unlike in Media3.
     */
    public static void checkState(String message, boolean expression) {
        if (!expression) throw new IllegalStateException(message);
    }
}
