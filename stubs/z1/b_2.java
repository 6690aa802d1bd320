// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 Assertions: f = checkArgument, e = checkArgument with message, k = checkState with message.
package z1;

public final class b_2 {
    private b_2() {
    }

    public static void f(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    public static void e(String message, boolean expression) {
        if (!expression) throw new IllegalArgumentException(message);
    }

    public static void k(String message, boolean expression) {
        if (!expression) throw new IllegalStateException(message);
    }
}
