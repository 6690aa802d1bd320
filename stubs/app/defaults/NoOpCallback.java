// r2core-stub
// Stand-in for Media3 (androidx.media3 effect/transformer) a do-nothing listener, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.defaults;

public final class NoOpCallback {
    public static final NoOpCallback INSTANCE = new NoOpCallback();

    private NoOpCallback() {
    }
}
