package util;

/** Stands for Media3's Assertions.checkState. */
public final class Preconditions {
    private Preconditions() {
    }

    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }
}
