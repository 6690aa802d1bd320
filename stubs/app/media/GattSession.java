package app.media;

/** Stands for Media3's ExportException (message, cause, error code). */
public final class GattSession extends Exception {
    public final int errorCode;

    public GattSession(String message, Throwable cause, int errorCode, int flags) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public static GattSession wrap(RuntimeException cause, int errorCode) {
        return new GattSession("Unexpected runtime error", cause, errorCode, 0);
    }
}
