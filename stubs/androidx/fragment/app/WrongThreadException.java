// kotlin-stub
// Stand-in for the library exception thrown when a UI component is used off the main thread
// (app/core/AppUtils.kt checkMainThread); the shrinker filed it under androidx.fragment.app.
package androidx.fragment.app;

public final class WrongThreadException extends IllegalStateException {
    public final int code;

    public WrongThreadException(String message, int code) {
        super(message);
        this.code = code;
    }
}
